package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * base class that does the work for retrieving/persisting messages in a dispatcher.
 */
public class Consumer implements Runnable, IDmConsumer {
    /**
     * Matched as a substring of a PersistenceException message, not by exception type, to detect
     * the file-system-full case.
     */
    public static final String FILE_SYSTEM_FULL_EXCEPTION = "BAF.0000.0027";

    /**
     * The name being used for this consumer.
     */
    protected String _name;

    /**
     * The transport client id being used for this consumer.
     */
    protected String _brokerClientId;

    /**
     * The consume must hire out its brokers. This transport factory
     * is the representation of the rent-a-broker shop.
     */
    protected BrokerTransportFactory _brokerTransportFactory;

    /**
     * Broker sensor available to this consumer.
     */
    protected BrokerSensor _brokerSensor;

    /**
     *  The consume latch is used as a base latch for controlling consumption.
     */
    protected LatchedSemaphore _privateLatch;

    /**
     *  This flag is used when we actually stop doing work
     */
    protected boolean _keepRunning;

    /**
     * how many events to retrieve per call
     */
    protected int _noOfEventsToRead;

    /**
     * How many milliseconds a call to get documents from the broker may wait.
     */
    protected int _timeBetweenGetEvents = 5 * 60 * 1000; // 5 minutes

    /**
     * Number of seconds to wait between polls for events, read from the
     * TIMEWAITFORGETEVENTS key of the processor properties. Defaults to 30 seconds.
     */
    protected static int _defaultTimeBetweenGetEvents = 30;
    private static final boolean _debug = false;

    /**
     * _readIntervalKeyExists is true if TIMEWAITFORGETEVENTS was read from the
     * processor properties with a value of at least 1, false otherwise
     */
    protected static boolean _readIntervalKeyExists = false;

    /** Worker thread that Consumer is delegating work to. */
    private Thread _reader;
    protected long _lastPingTime;
    protected static long _pingTime = 30 * 60 * 1000; // Ping every 30min by default.

    static {
      // Overrides the interval in milliseconds between keep-alive pings to the broker.
      Long tmp = Long.getLong("watt.server.dispatcher.comms.brokerPing", null);
      // Only a value given as a system property replaces the 30-minute default, so an unparsable
      // value keeps the default.
      if (tmp != null)
        _pingTime = tmp;
    }

    static {
        try {
          IData processingProps = com.wm.app.b2b.server.dispatcher.Configurator.getProcessorProps();
          if (processingProps != null) {
            IDataCursor cr = processingProps.getCursor();
            _defaultTimeBetweenGetEvents = IDataUtil.getInt(cr, "TIMEWAITFORGETEVENTS", _defaultTimeBetweenGetEvents);
            // Values below 1 fall back to 30 seconds and do not count as configured.
            if (_defaultTimeBetweenGetEvents < 1) {
              _defaultTimeBetweenGetEvents = 30;
            } else {
              _readIntervalKeyExists = true;
            }
          }
        } catch (Exception e) {
          _defaultTimeBetweenGetEvents = 30;
           _readIntervalKeyExists = false;
        }
      }

    /**
     * configured consumer
     * @param brokerTransportFactory
     * @param name the name to be given to this consumer
     * @param noOfEventsToRead how many events to retrieve per call
     */
    public Consumer(BrokerTransportFactory brokerTransportFactory, String name, int noOfEventsToRead) {
      this(brokerTransportFactory,name);
       _noOfEventsToRead = noOfEventsToRead;
       // Resets the poll wait to five minutes in milliseconds regardless of the class-level
       // default in seconds.
       _timeBetweenGetEvents = 5 * 60 * 1000;
    }

    /**
     * create a consumer
     * @param brokerTransportFactory
     * @param name the name to be given to this consumer
     */
    public Consumer(BrokerTransportFactory brokerTransportFactory, String name) {
        this._brokerTransportFactory = brokerTransportFactory;
        this._name = name;
        NSName clientName = NSName.create(name);
        // Resolved once here, so a change in how the trigger name resolves is not seen by a
        // running consumer.
        _brokerClientId = _brokerTransportFactory.resolveTriggerName(clientName);
    }


    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer#start()
     */
    @Override
    public synchronized void start() throws CommException {
        try {
            //create the Reader
            this._reader = new Thread(this, _name);

            // set to keep running
            this._keepRunning = true;

            // start the Reader
            this._reader.start();
        } catch (Exception e) {
            JournalLogger.logDebug(4, 98, e);
            throw new CommException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer#stop()
     */
    @Override
    public synchronized void stop() throws CommException {
        try {
            // set to stop reading
            this._keepRunning = false;

            //terminate the reader
            _reader.interrupt();
        } catch (Exception e) {
            JournalLogger.logDebug(5, 98, e);
            throw new CommException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer#getName()
     */
    @Override
    public String getName() {
        return _name;
    }


    /**
     * do a single unit of work
     *
     * @throws CommException
     * @throws DupeMsgException
     * @throws PersistenceException
     * @throws TransportException
     */
    public int doWork() throws Exception {
        /* get a transport */
        DispatcherMessage[] brokerEvents = null;
        brokerEvents = null;
        // The transport may be null, in which case nothing is received and 0 is returned.
        BrokerBaseTransport baseTransport = (BrokerBaseTransport) _brokerTransportFactory.getTransport(_brokerClientId);
        if (baseTransport != null) {
            brokerEvents = receiveEvents(baseTransport, _noOfEventsToRead, _timeBetweenGetEvents);
        }

        if (brokerEvents == null) {
            // no transport or nothing received
            return 0;
        }

        JournalLogger.logDebugPlus(2, 6, 98, _name, String.valueOf(brokerEvents.length));

        String[] msgId = new String[brokerEvents.length];
        long[] seqNo = new long[brokerEvents.length];
        long[] ackSeqNo = new long[brokerEvents.length];
        int ackSeqIndex = 0;
        for (int i = 0; i < brokerEvents.length; i++) {
            msgId[i] = brokerEvents[i].getMsgID();
            Header hdr = brokerEvents[i].getHeader("rseqn");
            // Every received message must carry an "rseqn" header holding a decimal number; a
            // missing header or non-numeric value throws out of doWork before anything is
            // persisted.
            seqNo[i] = Long.parseLong(hdr.getValue());
            // A sequence number of 0 marks a message that needs no acknowledgement, so it is left
            // out of the ack list. For example seqNo {5, 0, 7} gives actualSeqNo {5, 7}.
            if (seqNo[i] != 0) {
                ackSeqNo[ackSeqIndex++] = seqNo[i];
            }
        }
        // Trims the ack array to the count actually filled so callers see no trailing zeros.
        long[] actualSeqNo = new long[ackSeqIndex];
        System.arraycopy(ackSeqNo, 0, actualSeqNo, 0, ackSeqIndex);
        try {
            // acknowledge/commit the receipt of the messages
            persistAndAck(baseTransport, msgId, seqNo, brokerEvents, actualSeqNo);
        } catch (OutOfMemoryError ooe) { // handle out of memory condition
            JournalLogger.logError(80, 98, _name);
            handleOutOfMemoryCondition(baseTransport, msgId, seqNo, brokerEvents);
        } catch (DupeMsgException dme) { // handle duplicate message exceptions
            handleDuplicateMessages(baseTransport, msgId, seqNo, brokerEvents, dme);
        } catch (PersistenceException pe) {
            String messageString = pe.getMessage();
            boolean isHandled = false;
            if (messageString != null && messageString.length() > 0) {
                // A file-system-full failure is retried per message so that documents that cannot
                // be stored are audit-logged and acknowledged instead of being redelivered
                // forever.
                if (messageString.indexOf(FILE_SYSTEM_FULL_EXCEPTION) != -1) { //file system full condition
                    isHandled = true;
                    JournalLogger.logCritical(89, 98, _name);
                    handleFileSystemFullCondition(baseTransport, msgId, seqNo, brokerEvents);
                } else if (messageString.indexOf("OutOfMemoryError") != -1) {
                    isHandled = true;
                    JournalLogger.logError(80, 98, _name);
                    handleOutOfMemoryCondition(baseTransport, msgId, seqNo, brokerEvents);
                }
            }
            // Any other persistence failure is only logged; the batch is not acknowledged here and
            // the count is still returned.
            if (!isHandled) {
                Object[] args = {_name, pe.getMessage()};
                JournalLogger.logError(31, 98, args);
            }
        }
        // Returns the number received, not the number persisted, so a failed batch still counts as
        // work done.
        return brokerEvents.length;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
    }

    /**
     * persist and acknowledge the entire list.
     *
     * @param baseTransport the transport
     * @param msgId the list of msgIds
     * @param seqNo the list of sequences
     * @param brokerEvents the list of messages
     * @param actualSeqNo the list of sequence that require acks
     * @throws PersistenceException
     * @throws TransportException
     */
    protected void persistAndAck(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents, long[] actualSeqNo) throws PersistenceException, TransportException {
        // persist the messages in the list
        PersistenceManager.persistInboundMessage(msgId, seqNo, brokerEvents);
        // acknowledge the messages that carry a sequence number
        if (actualSeqNo.length > 0)
          baseTransport.acknowledge(actualSeqNo);
    }

    /**
     *
     * get a list of events
     *
     * @param baseTransport the transport
     * @param noOfEventsToRead the max number of messages to read
     * @param timeBetweenEvents the polling interval
     * @return the list of messages
     * @throws CommException
     */
    protected DispatcherMessage[] receiveEvents(BrokerBaseTransport baseTransport, int noOfEventsToRead, int timeBetweenEvents) throws CommException {
        int ackThrough = -1;
        DispatcherMessage[] brokerEvents = null;
        try {
          long current = System.currentTimeMillis();
          // Sends a keep-alive call at most once per _pingTime milliseconds; with _lastPingTime
          // starting at 0 the first call always pings.
          if ((current - _lastPingTime) > _pingTime)
          {
            baseTransport.getLastPublishSequenceNumber();
            _lastPingTime = current;
          }

          // fetch some documents
          brokerEvents = baseTransport.getEvents(noOfEventsToRead, ackThrough, timeBetweenEvents);

        } catch (InvalidDocumentException e) {
            // return null
        } catch (TimeoutException e) {
            // return null on a timeout
        }

        return brokerEvents;
    }

    /**
     * handle duplicates
     *
     * @param baseTransport
     * @param msgId
     * @param seqNo
     * @param brokerEvents
     * @throws PersistenceException
     * @throws TransportException
     */
    protected void handleDuplicateMessages(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents, DupeMsgException dme) throws PersistenceException, TransportException {
        /*
         * All documents of the batch are persisted again, one at a time, so that each
         * exceptional condition is handled for a single message.
         */

        // Log that messages were duplicate, once.
        JournalLogger.logError(30, 98, _name, dme);

        // Since we are going to treat this message as a single message at a time, create a sequence array of one
        long[] specificSeq = new long[1];

        // Process each message in the batch separately, to keep the processing simple.
        for (int i = 0; i < seqNo.length; i++) {
            // Acknowledgement goes one sequence at a time so that one bad message does not block
            // the others.
            specificSeq[0] = seqNo[i];
            try {
                // Try to persist the message.
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                // Acknowledge the message if it has a sequence number
                if (specificSeq[0] != 0)
                  baseTransport.acknowledge(specificSeq);

            }
            catch (DupeMsgException dupeEx) {
                // This message is a duplicate; acknowledge it anyway
                if (specificSeq[0] != 0)
                  baseTransport.acknowledge(specificSeq);
            }
            catch (PersistenceException pse) {
                // Unable to persist, so don't acknowledge and log a message.
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            }
        }
    }

    /**
     * Handle Out of Memory condition
     * @param baseTransport
     * @param msgId
     * @param seqNo
     * @param brokerEvents
     * @throws PersistenceException
     * @throws TransportException
     */
    public void handleOutOfMemoryCondition(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents) throws PersistenceException, TransportException {
        // Since we are going to treat this message as a single message at a time, create a sequence array of one
        long[] specificSeq = new long[1];

        // Process each message in the batch separately, to keep the processing simple.
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            try {
                // The short pause before each retry gives the collector a chance to free memory
                // from the failed batch.
                Configurator.sleep(1);
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                // Dropping the reference right after persisting lets the stored document be
                // collected while later ones are still processed.
                brokerEvents[i] = null;
                // Now acknowledge the message.
                if (specificSeq[0] != 0)
                  baseTransport.acknowledge(specificSeq);
            } catch (OutOfMemoryError oom) {
                // The document is audit-logged and acknowledged instead of stored, so it is not
                // redelivered; if memory runs out again it is silently skipped and stays
                // unacknowledged.
                JournalLogger.logError(81, 98,_name,(brokerEvents[i]!= null ? brokerEvents[i].getType() : "null"));
                try {
                    if(brokerEvents[i] != null){
                        PersistenceManager.auditLogDocument(brokerEvents[i],baseTransport.getClientID(), 4);
                    }
                    // Now acknowledge the message.
                    if (specificSeq[0] != 0)
                      baseTransport.acknowledge(specificSeq);
                }catch(OutOfMemoryError oome){
                    //ignore
                }
            } catch (PersistenceException pse) {
                // Unable to persist, so don't acknowledge and log a message.
                JournalLogger.logError(31, 98, _name, pse.getMessage());

            }
        }
    }

    /**
     * Handle File System full condition .
     * @param baseTransport
     * @param msgId
     * @param seqNo
     * @param brokerEvents
     * @throws PersistenceException
     * @throws TransportException
     */
    public void handleFileSystemFullCondition(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents) throws PersistenceException, TransportException {
        // Since we are going to treat this message as a single message at a time, create a sequence array of one
        long[] specificSeq = new long[1];
        // Process each message in the batch separately, to keep the processing simple.
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            try {
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                // Releases the persisted document early, as in the out-of-memory path.
                brokerEvents[i] = null;
                if (specificSeq[0] != 0)
                  baseTransport.acknowledge(specificSeq);
            } catch (PersistenceException pe) {
                String messageString = pe.getMessage();
                if (messageString != null && messageString.length() > 0) {
                    if (messageString.indexOf(FILE_SYSTEM_FULL_EXCEPTION) != -1) { //file system full condition
                        JournalLogger.logCritical(90, 98, (brokerEvents[i] != null ? brokerEvents[i].getType() : "null"), _name);
                        // Any failure while audit-logging or acknowledging a document that could
                        // not be stored is swallowed so the rest of the batch is still processed.
                        try {
                            if (brokerEvents[i] != null)
                                PersistenceManager.auditLogDocument(brokerEvents[i], baseTransport.getClientID(), 4);
                            if (specificSeq[0] != 0)
                              baseTransport.acknowledge(specificSeq);
                        } catch (Throwable e) {
                            //ignore
                        }
                    } else {
                        Object[] args = {_name, pe.getMessage()};
                        JournalLogger.logError(31, 98, args);
                    }
                }
            }
        }
    }


    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer#getMessageStoreSize()
     */
    @Override
    public int getMessageStoreSize() {
        // -1 signals that this consumer keeps no message store of its own.
        return -1;
    }
}
