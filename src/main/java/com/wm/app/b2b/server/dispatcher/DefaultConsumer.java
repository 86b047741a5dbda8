package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * DefaultConsumer is an extension of the Consumer class that persists
 * retrieved messages to a message store and acknowledges them.
 * 
 */
public class DefaultConsumer extends Consumer {

    protected final static boolean _debug = false;

    /**
     * The message store (an IMessageStore) that messages are persisted to.
     */
    protected Object _msgStore;

    /**
     * Semaphore that is posted after a message has been enqueued, to signal
     * that a message is available.
     */
     protected LatchedSemaphore _messageAvailable;

    /**
     * Thread pool to service the consumer threads.
     */
    protected static ControlledInboundSvcThreadPool _inboundThreadPool = ControlledInboundSvcThreadPool.getInstance();


    /**
     * Trigger input control used to reschedule this consumer after a run.
     */
    protected TriggerInputControl _tic;


    protected int _bigReadInterval = 30000;
    protected int _smallReadInterval = 30;


    /**
     * Constructor 
     * @param brokerTransportFactory An instance of BrokerTransportFactory to obtain transport objects
     * @param name Unique name of the consumer (i.e. the trigger id)
     * @param msgStore An instance of the message store 
     * @param messageAvailable semaphore indicating that record is available
     * @param _tic Object used to re-schedule consumer to consume events
     */
    public DefaultConsumer(BrokerTransportFactory brokerTransportFactory, String name, Object msgStore, LatchedSemaphore messageAvailable, TriggerInputControl _tic) {
        super(brokerTransportFactory, name);
        _messageAvailable = messageAvailable;
        _msgStore = msgStore;

        // With the read-interval key set, the short interval is the configured default and the
        // long one adds 30000 to it; for example, a configured 500 gives 500 and 30500. Otherwise
        // the fixed pair is 30 and 30000.
        if (_readIntervalKeyExists == true) {
            _smallReadInterval = _defaultTimeBetweenGetEvents;
            _bigReadInterval = _smallReadInterval + 30000;
        }
        else {
            _smallReadInterval = 30;
            _bigReadInterval = 30000;
        }

        // Each new consumer starts at the short interval; run() switches between the two intervals
        // after every pass.
        _timeBetweenGetEvents = _smallReadInterval;
        this._tic =_tic;
    }

    //For subclasses that need to do more when acknowledging
    protected void ackTransport(BrokerBaseTransport transport, long[] actualSeqNum) throws TransportException {
        transport.acknowledge(actualSeqNum);
    }

    //For subclasses that need to do more when acknowledging duplicates
    protected void ackTransportForDupe(BrokerBaseTransport transport, long[] actualSeqNum) throws TransportException {
        transport.acknowledge(actualSeqNum);    
    }

    /**
     * 
     * Reads the number of events allowed by the trigger input control, then
     * resumes and primes the transport and reschedules the consumer.
     * 
     *
     */
    public void run() {
        // The thread name carries the executor's pending count and the trigger name, so it changes
        // on every run.
        Thread.currentThread().setName("DefaultConsumer:" + _tic._executorCount.getCurrentPending() + ":" + _name);

        int actualNoOfEventsRead = 0;
        int startingNoOfEventsToRead = 0;

        try {

            //Determine the number of events to read from the source
            startingNoOfEventsToRead = _tic.getNumberOfEventsToRead();
            _noOfEventsToRead = startingNoOfEventsToRead;
            if (_noOfEventsToRead > 0) {
                actualNoOfEventsRead = doWork();

                // A partial first read triggers exactly one more doWork() for the remainder. The
                // wait between gets grows by 12000 for that second call and is reset in the
                // finally block.
                if ((actualNoOfEventsRead > 0) && (actualNoOfEventsRead < _noOfEventsToRead)) {
                    _timeBetweenGetEvents += 12000;
                    // After this, _noOfEventsToRead holds only the remainder, while
                    // actualNoOfEventsRead keeps the total for both calls. The reschedule test
                    // compares that total with startingNoOfEventsToRead.
                    _noOfEventsToRead -= actualNoOfEventsRead;
                    actualNoOfEventsRead += doWork();
                }
            }

        } catch (EndpointUnavailableException eue) {
            JournalLogger.logDebugPlus(1, 35, 98, _name);
            // Setting the count to zero makes the finally block pick the long interval and a
            // delayed reschedule.
            _noOfEventsToRead = 0;
        } catch (com.wm.app.store.TSException tse) {
            JournalLogger.logError(44, 98, _name, tse.toString());
            //fall through to the finally clause to resume and reschedule
        } catch (TransportException te) {
            JournalLogger.logError(36, 98, _name, te);
            //fall through to the finally clause to resume and reschedule
        } catch (Throwable tr) {
            JournalLogger.logDebug(62, 98, _name, tr.toString());
        } finally {
            // Whatever the outcome of the read, including any Throwable, the transport is resumed
            // and the consumer is rescheduled here. Skipping this would leave the trigger stalled.
            try {
                //resume the broker transport
                ControlledBrokerTransport transport = (ControlledBrokerTransport)_brokerTransportFactory.getTransport(_brokerClientId);
                transport.resume();
                //Prime the broker with needed number of messages
                try {
                    // Priming asks for the free capacity max minus active. For example, max 10
                    // with 4 active primes 6. A failure while priming is only logged, so it never
                    // blocks the reschedule.
                    if (transport.isConnected() && transport.getState() != 0) {
                        transport.prime(_tic.getMax() - _tic.getActive());
                    }
                } catch (Exception e1) {
                    JournalLogger.logDebug(62, 98, _name, e1.toString());
                }

                // Both pools are told the run is complete before schedule() is called, so the slot
                // is free for the next run.
                _inboundThreadPool.onComplete();
                _tic.onComplete();

                // Default reschedule behavior...
                // If nothing was to be read or nothing was read,
                // reschedule with the long interval.
                if ((_noOfEventsToRead == 0) || (actualNoOfEventsRead == 0)) {
                    _tic.schedule(false);
                    _timeBetweenGetEvents = _bigReadInterval;
                }
                else if ((actualNoOfEventsRead > 0) && (actualNoOfEventsRead <= startingNoOfEventsToRead)) {
                    //High throughput mode. Go ahead and reschedule now
                    _tic.schedule(true);
                    _timeBetweenGetEvents = _smallReadInterval;
                }
                else {
                    _tic.schedule(false);
                    _timeBetweenGetEvents = _smallReadInterval;
                }

            } catch (Throwable tr) {
                JournalLogger.logDebug(62, 98, _name, tr.toString());
            }
        }//end finally

    }//end run




    /**
     * This handler persists and acknowledges each message on its own, so that one message that
     * cannot be handled does not hold up the rest of the batch. The acknowledgement is sent only
     * when persisted is true and the sequence number is nonzero.
     */
    protected void _handleOutOfMemoryCondition(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents, boolean persisted) throws PersistenceException, TransportException {
        //go through each one by one
        long[] oneSeqNum = new long[1];
        boolean afterPersist = false;
        int msgLength = seqNum.length;
        for (int i = 0; i< msgLength; i++) {
            oneSeqNum[0] = seqNum[i];
            afterPersist = false;
            try {
                persist(msgId[i], seqNum[i], brokerEvents[i]);
                // The event reference is cleared as soon as it has been stored, so its memory can
                // be reclaimed while the loop is still running.
                brokerEvents[i] = null;
                Configurator.sleep(1);
                if (persisted && oneSeqNum[0] != 0) 
                    transport.acknowledge(oneSeqNum);
                afterPersist = true;
            } catch (OutOfMemoryError oom) {
                //Cannot handle message, therefore cannot execute.
                //Audit log the message
                JournalLogger.logError(81, 98, _name, brokerEvents[i] != null ? brokerEvents[i].getType() : "null");

                // A message that runs out of memory is audit-logged and then acknowledged, which
                // means it is not delivered again. A second OutOfMemoryError at this point is
                // deliberately swallowed.
                try {
                    if (brokerEvents[i] != null) PersistenceManager.auditLogDocument(brokerEvents[i], transport.getClientID(), 4);
                    brokerEvents[i] = null;
                    if (oneSeqNum[0] != 0) transport.acknowledge(oneSeqNum);
                } catch (OutOfMemoryError oom2) {
                }
            } catch (com.wm.app.store.TSException pse) {
                // Persisting this message failed
                brokerEvents[i] = null;                
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            }

            // The semaphore is posted only for messages that were actually stored.
            if (afterPersist == true && _messageAvailable != null) {
                //We need to bump up the semaphore for every count we have enqueued.
                _messageAvailable.semPost();
            }
        }
    }

    //Like the out-of-memory handler, persists and acknowledges messages one by one
    public void _handleFileSystemFullCondition(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents, boolean persisted) throws PersistenceException, TransportException {
        //go through each one by one
        long[] oneSeqNum = new long[1];
        boolean afterPersist = false;
        int msgLength = seqNum.length;
        for (int i = 0; i< msgLength; i++) {
            oneSeqNum[0] = seqNum[i];
            afterPersist = false;
            try {
                persist(msgId[i], seqNum[i], brokerEvents[i]);
                //Persisting was successful
                brokerEvents[i] = null;
                if (persisted && oneSeqNum[0] != 0) 
                    transport.acknowledge(oneSeqNum);
                afterPersist = true;
            } catch (com.wm.app.store.TSException pe) {
                String msg = pe.getMessage();
                if (msg != null && msg.length() > 0) {
                    // Only a store error whose message contains this code leads to an audit log
                    // and an acknowledgement. Any other store error is just logged, and that
                    // message stays unacknowledged.
                    if (msg.indexOf("BAF.0000.0027") != -1) {
                        JournalLogger.logCritical(90, 98, brokerEvents[i] != null ? brokerEvents[i].getType() : "null", _name);

                        //Cannot persist
                        //Audit log the message
                        try {
                            if (brokerEvents[i] != null) PersistenceManager.auditLogDocument(brokerEvents[i], transport.getClientID(), 4);
                            if (oneSeqNum[0] != 0) transport.acknowledge(oneSeqNum);
                            brokerEvents[i] = null;
                        } catch (Throwable tr) {
                        }
                    } else {
                        Object adaptiveFormatArgs[] = new Object[3];
                        adaptiveFormatArgs[0] = brokerEvents[i] != null ? brokerEvents[i].getType() : "null"; 
                        adaptiveFormatArgs[1] = _name;
                        adaptiveFormatArgs[2] = pe.getMessage();
                        JournalLogger.logError(82, 98, adaptiveFormatArgs );
                    }
                }
            }

            if (afterPersist == true && _messageAvailable != null) {
                //We need to bump up the semaphore for every count we have enqueued.
                _messageAvailable.semPost();
            }
        }

    }

    /**
     * 
     * Persists the messages to the message store, signals that messages are
     * available and acknowledges them on the transport.
     * 
     * @param transport
     * @param msgId
     * @param seqNum
     * @param brokerEvents
     * @param ackSeqNum
     * @throws PersistenceException
     * @throws TransportException
     */
    protected void persistAndAck(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents, long[] ackSeqNum) throws PersistenceException, TransportException {
        try {
            long timeBeforePersist=0, timeAfterPersist=0;
            // The order here matters: the whole batch is persisted first, then the semaphore is
            // posted, and only then is the batch acknowledged. If the persist fails, nothing is
            // acknowledged.
            persist(msgId, seqNum, brokerEvents);

            if (_messageAvailable != null) {
                //We need to bump up the semaphore for every count we have enqueued.
                _messageAvailable.semPost();
            }
            ackTransport(transport, ackSeqNum);
        } catch (com.wm.app.store.TSException tse) {
            // A duplicate becomes a DupeMsgException, which is handled by handleDuplicateMessages.
            // Any other store error becomes a PersistenceException.
            if (tse instanceof TSDupeMsgException) {
                //Duplicate messages have been thrown. This is a special condition
                //to handle. Break out of persist state and handle it
                throw new DupeMsgException(tse);
            } else {
                //Simple persistence might have failed. Handle it accordingly in the calling method
                throw new PersistenceException(tse);

            }
        }
    }

    /**
     * This retries the batch one message at a time. Both stored messages and duplicates are
     * acknowledged, but only stored messages post the semaphore.
     */
    protected void handleDuplicateMessages(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents, DupeMsgException dme) throws PersistenceException, TransportException {
        boolean afterPersist;
        JournalLogger.logError(30, 98, _name, dme);

        long[] onelocalSeqNum = new long[1];

        //go through each one by one
        int msgLength = seqNum.length;
        for (int i = 0; i< msgLength; i++) {
            afterPersist = false;
            onelocalSeqNum[0] = seqNum[i];
            try {
                persist(msgId[i], seqNum[i], brokerEvents[i]);
                if (onelocalSeqNum[0] != 0) ackTransportForDupe(transport, onelocalSeqNum);
                afterPersist = true;
            } catch (com.wm.app.store.TSDupeMsgException tsdme) {
                //we ignore the event
                Object adaptiveFormatArgs[] = new Object[3];
                adaptiveFormatArgs[0] = brokerEvents[i].getType();
                adaptiveFormatArgs[1] = msgId[i];
                adaptiveFormatArgs[2] = _name;
                JournalLogger.logError(87, 98, adaptiveFormatArgs);
                // Duplicates are still acknowledged, so the transport does not deliver them again.
                if (onelocalSeqNum[0] != 0) ackTransportForDupe(transport, onelocalSeqNum);
            } catch (com.wm.app.store.TSException pse) {
                //Persisting this message failed
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            } 
            if (afterPersist == true && _messageAvailable != null) {
                //We need to bump up the semaphore for every count we have enqueued.
                _messageAvailable.semPost();
            }
        }
    }

    //override the standard functionality to use _msgStore
    public void handleOutOfMemoryCondition(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents) throws PersistenceException, TransportException {
        this._handleOutOfMemoryCondition(transport, msgId, seqNum, brokerEvents, true);
    }
    public void handleFileSystemFullCondition(BrokerBaseTransport transport, String[] msgId, long[] seqNum, DispatcherMessage[] brokerEvents) throws PersistenceException, TransportException {
        this._handleFileSystemFullCondition(transport, msgId, seqNum, brokerEvents, true);
    }

    /*
     * This function calls that method of msg store so size of msg store can be computed.
     * otherwise use default for other consumers 
     * @see com.wm.app.b2b.server.dispatcher.Consumer#getMessageStoreSize()
     */
    public int getMessageStoreSize () {
        try{

            if(_msgStore==null)
                return super.getMessageStoreSize();
            else
                return ((IMessageStore)_msgStore).getMsgStoreSize();            
        } catch (TSException e) {
            // A failure in the store is reported as -1 rather than thrown.
            return -1;
        }


    }

    /**
     * Both persist overloads assume _msgStore is a non-null IMessageStore.
     */
    protected void persist(String msgId, long seqNum, Object Event) throws TSException {
        ((IMessageStore)_msgStore).persist(msgId, seqNum, Event);
    }

    protected void persist(String[] msgId, long[] seqNum, Object[] Event) throws TSException {
        ((IMessageStore)_msgStore).persist(msgId, seqNum, Event);
    }   

}
