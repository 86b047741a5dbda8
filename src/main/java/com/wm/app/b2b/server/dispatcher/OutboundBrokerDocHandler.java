/*
 * Publishes documents held in a message store to the broker, then acknowledges or negatively
 * acknowledges them in that store. handleMessages first waits for a broker connection and reads
 * each message's delivery count. It rejects messages past the retry limit and hands the rest to
 * publish, which picks a request/reply or default transport from the factory. init sets up that
 * factory, so it must run before handleMessages or publish, which otherwise throw
 * IllegalStateException. On the store side, persistOutboundMessage writes messages under a lock on
 * the store, checks a size throttle first, and posts the not-empty latch; storeIsDrained polls the
 * count and waits on the empty latch.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Vector;

/**
 * 
 * Provides functionality to handle outbound messages. This class decides how the
 * given list of documents are handed over to the destination. This class
 * implements the <code>IAsyncPublisher</code> interface in order to fit with
 * the DispatcherManager framework.
 *
 */
public 
abstract 
class OutboundBrokerDocHandler implements IAsyncPublisher
{
	public static final int IMPLEMENTATION_MAX = 100;
	
    private final boolean _debug = false;

    /**
     * Assigned only by init from the dispatcher manager's transport factory; handleMessages and
     * publish refuse to run while it is null.
     */
    protected BrokerTransportFactory _btf;
    // Each dispatcher has its own copy of the broker's sensor
    // in order to efficiently access up-to-date information
    // about the broker's connection state
    protected BrokerSensor _brokerSensor;
    /**
     * Set in init from isProducerMultiTransport; when true, publish asks for the next default
     * transport on each call instead of the single default one.
     */
    protected boolean _multiStandardTransport;
    /**
     * Held as Object, but every store operation here casts it to IMessageStore; getMessageCount
     * reports 0 when it is null.
     */
    protected Object _msgStore;
    /**
     * Same choice as the standard flag, but for the request/reply transports used by "puw" and
     * "dew" commands; set from isReplyMultiTransport.
     */
    protected boolean _multiReqReplyTransport;
    /**
     * storeIsDrained waits on this latch for up to 4000 ms when the backlog is 200 messages or
     * fewer.
     */
    protected final LatchedSemaphore _tsEmptyLatch;
    /**
     * Posted by storeIsNotDrained each time persistOutboundMessage finishes its persist step
     * inside the store lock.
     */
    protected final LatchedSemaphore _tsNotEmptyLatch;
    public static final int DEFAULT_RETRY_COUNT = 3;
    public static final long RETRY_INTERVAL = 10000;

    /**
     * Static, so the RETRYCOUNT read by the last init applies to every instance; a message whose
     * delivery count is above it is rejected, e.g. with 3, a count of 4 is rejected.
     */
    protected static int _retryCount = DEFAULT_RETRY_COUNT;
    /**
     * Static and 0 until an init finds processor properties, in which case it becomes
     * RETRYINTERVAL or 10000 ms; rejectIfRetryExceeded sleeps delivery count times this value.
     */
    protected static long _retryInterval;
    protected IDispatcherManager _dm;
    
	/**
     * Creates a new OutboundBrokerDocHandler object.
     * 
     * @param brokerSensor
     *            the broker for this outbound message handler's DispatcherManager
     * @param msgStore
     *            the msgStore where this message handler can retrieve messages 
     *            to send. 
     */
    protected OutboundBrokerDocHandler(BrokerSensor brokerSensor, Object msgStore)
    {
        _msgStore = msgStore;
        _brokerSensor = brokerSensor;
        _tsEmptyLatch = new LatchedSemaphore();
        _tsNotEmptyLatch = new LatchedSemaphore();
        // The throttle reads _msgStore and _brokerSensor through the outer instance, so it is
        // created after both are assigned.
        _maxThrottle = new Throttle();
    }
  
    /**
     * Wraps one message so the batch path runs with retrySingly false; the per-message retry in
     * the batch path recurses through here.
     */
    protected void handleMessages(Object msg) throws TSException
    {
        Object[] ma = new Object[1];
        ma[0] = msg;
        handleMessages(ma);
    }

    protected void handleMessages(Object[] msgs) throws TSException
    {
        if (msgs == null)
            throw new NullPointerException();
        if (_btf == null)
            throw new IllegalStateException();

        // Only batches of two or more may fall back to one-at-a-time retries; a single failed
        // message is never split further.
        boolean retrySingly = msgs.length > 1;
        // Blocks until the broker sensor reports a connection, before any store or transport
        // access.
        _brokerSensor.waitIfNotConnected();
        DispatcherMessage[] dmsgs = null;
        String[] msgIds = null;
        try
        {
            msgIds = new String[msgs.length];
            for (int i = 0; i < msgs.length; i++)
            {
                // Every element must be a DispatcherMessage; these ids are what the outer catch
                // nacks if anything fails before the filtered id list is built.
                msgIds[i] = ((DispatcherMessage) msgs[i]).getMsgID();
            }
            IMessageState[] msgstates = null;
            // Delivery states come only from an IMessageStore; with any other store msgstates
            // stays null, so no message is rejected or delayed below.
            if (_msgStore != null)
            {
                if (_msgStore instanceof IMessageStore)
                    msgstates = ((IMessageStore) _msgStore).peekMsgState(msgIds);

            }
            Vector l = new Vector();
            for (int i = 0; i < msgs.length; i++)
            {
                IMessageState ms = null;
                if (msgstates != null)
                    ms = msgstates[i];
                // Besides rejecting, this call sleeps for redelivered messages, so a batch with
                // earlier failed attempts is held back before publishing; rejected messages are
                // left out of the batch.
                if (!rejectIfRetryExceeded("TransportPublisherListener", (DispatcherMessage) msgs[i], ms, _msgStore))
                    l.add(msgs[i]);
            }
            dmsgs = new DispatcherMessage[l.size()];
            l.copyInto(dmsgs);
            // Rebuilt so the later ack or nack covers only the messages actually sent; rejected
            // ones were already settled by rejectMessage.
            msgIds = new String[dmsgs.length];
            for (int i = 0; i < dmsgs.length; i++)
                msgIds[i] = dmsgs[i].getMsgID();
            if (dmsgs.length > 0)
            {
                boolean success = false;
                try
                {
                    success = publish(dmsgs);
                }catch(OutOfMemoryError oom){
                	try{
                		nackMessage(msgIds);
                	}catch(Exception e){
                		JournalLogger.logError(36, 98, Thread.currentThread().getName(), oom);
                	}
                	throw oom;
                }
                catch (Throwable t)
                {
                    // After a TransportException on a single message (retrySingly false), the
                    // message is audit-logged with status 4 and acked instead of nacked. doNack is
                    // cleared once auditing succeeds, so the message is not redelivered. Other
                    // failures, and transport failures on batches, reach the nack below.
                    boolean doNack = true;
                    if(t instanceof EndpointUnavailableException || t instanceof OutOfMemoryError){	
                        JournalLogger.logDebugPlus(1, 35, 98, Thread.currentThread().getName(), t);
                    }
                    else if(t instanceof TransportException){
                        JournalLogger.logError(36, 98, Thread.currentThread().getName(), t);
                        Server.logError(t);
                        if (!retrySingly)
                        {
                            for (int i = 0; i < dmsgs.length; i++)
                            {
                                //log those docs in doc history
                                try
                                {
                                    String nextDestId = null;
                                    Header destHdr = dmsgs[i].getHeader("destId");
                                    if (destHdr != null)
                                        nextDestId = destHdr.getValue();
                                    PersistenceManager.auditLogDocument(dmsgs[i], nextDestId, 4);
                                    doNack = false;
                                }catch (Exception e){
                                    Server.logError(e);
                                }
                            }
                            try
                            {
                                ackMessage(msgIds);
                            }
                            catch ( Exception e)
                            {
                                Server.logError(e );
                            }
                        }
                    }
                    if(doNack){
	                    retrySingly = false;// we always nack even if we
	                    // tried them singly
	                    try
	                    {
	                        nackMessage(msgIds);
	                        success = true;
	                    }
	                    catch (Exception e1)
	                    {
	                        Server.logError(e1);
	                    }
                    }
                    try
                    {
                        // Waits for the broker polling interval plus 30 ms, then blocks until
                        // connected, then sleeps another 3 s in handleOutOfMemory before the
                        // ack/nack decision.
                        Thread.sleep(_brokerSensor.getBrokerPollingInterval() + 30);
                    }
                    catch (InterruptedException ie)
                    { // interrupted while
                        // waiting;ignore
                    }
                    _brokerSensor.waitIfNotConnected();
                    handleOutOfMemory();
                }// catch
                // must ack/nack messages regardless of exceptions
                if (success)
                {
                    try
                    {
                        ackMessage(msgIds);
                    }
                    catch (Exception e)
                    {
                        Server.logError(e);
                    }
                }
                else
                {
                    // retrySingly can still happen if we failed on a batch
                    if (retrySingly)
                    { 
                        // the messages have been nacked over and will be
                        // redelivered in order, but singly
                        DispatcherMessage[] dm = new DispatcherMessage[1];
                        // Reached only when publish returned false without throwing, because every
                        // nack path clears retrySingly. Each message goes through the one-message
                        // overload, which does its own filtering, ack and nack. Exceptions are
                        // swallowed so later messages are still tried.
                        for (int i = 0; i < msgs.length; i++)
                        {
                            try
                            {
                                handleMessages(dmsgs[i]);// recurses once per
                                // message, forcing a more ordered
                                // flow through this publisher
                            }
                            catch (TSException tse)
                            {
                                // safe to ignore
                            }
                            catch (Exception e3)
                            {
                                // safe to ignore
                            }
                        }// for
                        // We really don't need to call ack as the handlemessages
                        // recursion will handle it all.
                    }
                }
            }// if dmsgs.length>0
        }
        catch (Exception e0)
        {
            // Covers failures in reading states, rejecting, and acking or nacking inside the try;
            // a TSException from the nack here propagates to the caller.
            Server.logError(e0);
        	// Nacked once: the ids of the batch, or once dmsgs is built, of those not rejected.
        	if (msgIds != null)
        		nackMessage(msgIds);
        }

    }// handlemessages
    
    protected void persist(String msgid, long seqid, Object msg)
    throws TSException{
    	((IMessageStore)_msgStore).persist(msgid, seqid, msg);
    }

    public boolean storeIsEmpty() throws TSException
    {
        return ((IMessageStore)_msgStore).isEmpty();
    }
    
	/**
	 * Returns 0 when the store is absent, closed or not started, and -1 when asking throws.
	 * Callers can therefore tell an unknown size from an empty store.
	 */
	@Override
	public int getMessageCount(){
    	try{
    		if (_msgStore == null){
    			return 0;
    		}
    		if (((IMessageStore)_msgStore).isClosed() || !((IMessageStore)_msgStore).isStarted()){
    			return 0;
    		}
    		return ((IMessageStore)_msgStore).getMsgStoreSize();
    	}catch(Exception e){
    		return -1;//unknown: care about closed vs. open
    	}
    }

    protected Object[] getMessages(int num) throws TSException
    {
        return ((IMessageStore)_msgStore).getMessages(num);
    }

    protected void nackMessage(String[] msgIds) throws TSException
    {
        ((IMessageStore)_msgStore).nackMessage(msgIds);
    }

    /**
     * On OutOfMemoryError, logs and retries the ack up to three more times, 3 s apart. The error
     * from the third failed retry is rethrown, so at most about 9 s is added. Other exceptions
     * from a retry propagate unchanged.
     */
    protected void ackMessage(String[] msgIds) throws TSException
    {
        try{
        	((IMessageStore)_msgStore).ackMessage(msgIds);
        }catch(OutOfMemoryError oom){
        	//wait, free enough memory to proceed, and try to ack again
        	//after brief delay
        	//log progress so we know we are working on it, and if it
        	//doesn't do anything, that we keep trying
        	JournalLogger.logError(77, 98);
        	int maxtries = 3;
        	int tries = 0;
        	do{
        		tries++;
	        	try{
	        		Thread.sleep(3000);
	        	}catch(InterruptedException ie){
	        		//oh well, don't worry about it
	        	}
	        	
	        	try{        	
	        		((IMessageStore)_msgStore).ackMessage(msgIds);
	        		JournalLogger.logError(79, 98);
	        		return;//success
	        	}catch(OutOfMemoryError oome){        		
	        		if(tries >= maxtries){	        		
	        			JournalLogger.logError(78, 98);
	        			throw oome;
	        		}
	        	}
        	}while(true);
        }
    }

    /**
     * Messages without a state are never rejected. Above the retry count, the message is logged
     * (each inner type for a publish-on-success wrapper), rejected in the given store and
     * audit-logged with status 512. Otherwise a count of 1 or more sleeps count times the
     * interval, e.g. count 2 with 10000 ms waits 20 s, and the method returns false.
     */
    protected boolean rejectIfRetryExceeded(String type, DispatcherMessage msg, IMessageState msgstate, Object msgStore) throws TSException
    {
        if (msgstate == null)
            return false;
        int cnt = msgstate.getDeliveryCount();
        if (cnt > _retryCount)
        {
            if (msg instanceof PublishOnSuccessDispatcherMessage)
            {
                PublishOnSuccessDispatcherMessage posdm = (PublishOnSuccessDispatcherMessage) msg;
                DispatcherMessage[] dms = posdm.getMessages();
                for (int i = 0; dms != null && i < dms.length; i++)
                    JournalLogger.logCritical(25, 98, dms[i].getType(), msgStore);
            }
            else
                JournalLogger.logCritical(25, 98, msg.getType(), msgStore);
            ((IMessageStore)msgStore).rejectMessage(msg.getMsgID(), DispatchExceptionBundle.MSG_EXCEEDED_DELIVERY_COUNT);
            // record the rejected document in the audit log
            auditLogDocument(msg, 512);
            return true;
        }
        else 
            if (cnt > 0)
        {
            try
            {
                // int times long is computed as long, so large counts do not overflow int here.
                Thread.sleep(cnt * _retryInterval);
            }
            catch (InterruptedException e)
            { // interrupted while
                // waiting;ignore
            }
        }

        return false;
    }

    /**
     * Wraps the message in a one-element array so both overloads share the transport selection
     * below.
     */
    @Override
    public boolean publish(DispatcherMessage message) throws com.wm.app.b2b.server.dispatcher.exceptions.TransportException, InvalidDocumentException,
            CommException
    {
        DispatcherMessage[] dm = new DispatcherMessage[1];
        dm[0] = message;
        return publish(dm);
    }

    @Override
    public boolean publish(DispatcherMessage[] msgs) throws com.wm.app.b2b.server.dispatcher.exceptions.TransportException, InvalidDocumentException,
            CommException
    {
        boolean isPubOnSuccess = false;
        if (_btf == null)
            throw new IllegalStateException();

        //if is a multi pub on success
        //check that all commands match, and if so,
        //decompose into the individual msgs
        if (msgs.length == 1 && msgs[0] instanceof PublishOnSuccessDispatcherMessage)
        {
            // A lone publish-on-success wrapper is unpacked, so its inner messages go out as one
            // batch on a single transport.
            isPubOnSuccess = true;
            PublishOnSuccessDispatcherMessage posm = (PublishOnSuccessDispatcherMessage) msgs[0];
            msgs = posm.getMessages();
        }
        
        // A null command means the batch has no single shared command; for an unpacked wrapper
        // that is an error, while for a plain batch publish just reports false, which
        // handleMessages treats as a failed send.
        String cmd = BrokerTransport.getMessageCommand(msgs);
        if(cmd == null){
        	if(isPubOnSuccess)
        		throw new InvalidDocumentException("The commands in the multipublish operation do not match. "+
        				"You cannot mix publish, deliver, or reply commands when using delayUntilServiceSuccess.");
        	else
        		return false;
        }
        boolean success = false;
        BrokerBaseTransport bt = null;
        // "puw" and "dew" commands use request/reply transports; every other command uses the
        // default transports.
        if("puw".equals(cmd) || "dew".equals(cmd)){
        	if(!_multiReqReplyTransport){
        		bt = _btf.getRequestReplyTransport();
        	}else{
        		bt = _btf.getNextRequestReplyTransport();
        	}
        }else{
        	if(!_multiStandardTransport){
        		bt = _btf.getDefaultTransport();
        	}else{
        		bt = _btf.getNextDefaultTransport();
        	}
        }
        // A null transport from the factory is reported as an unsuccessful publish rather than an
        // exception.
        if(bt != null){
        	success = bt.publish(msgs);
        }else{
        	success = false;
        }
        return success;
    }

    /** 
     * IAsyncPublish Implementation
     */
    
    /**
     * Signals whether or not the persistent store that this listener publishes
     * from is drained.
     * 
     * @return true if the persistent store associated w/this listener is drained, false
     *         otherwise
     */
    @Override
    public boolean storeIsDrained()
    {
        int sz = 1;
        // A disconnected broker means not drained, with no waiting. A count of 0 means drained.
        // Otherwise the method sleeps according to the backlog (above 5000: 10 s; above 1000: 7.5
        // s; above 200: 5 s) and returns false. For 200 or fewer it waits on the empty latch. E.g.
        // 300 queued messages give a 5 s pause then false; a count of -1 takes the latch branch.
        if (!_brokerSensor.isConnected())
            return false;
        try
        {
            sz = getMessageCount();
            if (sz == 0)
                return true;
            else
            {
                String sn = null;
                // There may be no invoke state on this thread, or no service in it; the debug
                // entry then omits the service name.
                InvokeState state = InvokeState.getCurrentState();
				if(state != null){
					NSService serv = state.getService();
					if(serv != null){
						sn = serv.getNSName().getFullName();
					}
			
				}		
                if(sn != null){
					JournalLogger.logDebug(64, 98, sn);
				}else{
					JournalLogger.logDebug(64, 98);
				}

                // the larger the backlog, the longer we pause before reporting not drained
                if (sz > 5000)
                {
                    Thread.sleep(10000);
                    return false;
                }else if (sz > 1000)
                {
                    Thread.sleep(7500);
                    return false;
                }else if (sz > 200)
                {
                    Thread.sleep(5000);
                    return false;
                }else{ // small backlog: wait briefly for the store to empty
                	_tsEmptyLatch.semWait(4000);
                	// The count is read again, so the answer does not depend on whether the latch
                	// was posted or the wait simply timed out.
                	int currentSize = getMessageCount();
                	if(currentSize != 0)
                		return false;
                	else
                		return true;
                }
            }
        }
        catch (InterruptedException e)
        {
            // interrupted while waiting
            return false;
        }
    }

    /**
     * Signals that the persistent store that this listener publishes from is
     * not drained.
     * 
     * This may be a no-op if it is not valuable to the particular
     * implementation.
     */
    public void storeIsNotDrained()
    {
        _tsNotEmptyLatch.semPost();
    }

    /**
     * Null arrays are ignored; each message is logged with status 4.
     */
    static void auditLogDocument(DispatcherMessage[] dm)
    {
        if (dm == null)
            return;
        for (int i = 0; i < dm.length; i++)
            auditLogDocument(dm[i], 4);
    }

    /**
     * A publish-on-success wrapper is expanded so each inner message gets its own audit entry,
     * carrying the value of its destId header when one is present.
     */
    static void auditLogDocument(DispatcherMessage dm, int status)
    {
        if (dm instanceof PublishOnSuccessDispatcherMessage)
        {
            PublishOnSuccessDispatcherMessage posdm = (PublishOnSuccessDispatcherMessage) dm;
            DispatcherMessage[] dms = posdm.getMessages();
            for (int i = 0; dms != null && i < dms.length; i++)
            {
                String nextDestId = null;
                Header destHdr = dms[i].getHeader("destId");
                if (destHdr != null)
                    nextDestId = destHdr.getValue();
                PersistenceManager.auditLogDocument(dms[i], nextDestId, status);
            }
        }
        else
        {
            String nextDestId = null;
            Header destHdr = dm.getHeader("destId");
            if (destHdr != null)
                nextDestId = destHdr.getValue();
            PersistenceManager.auditLogDocument(dm, null, status);
        }
    }
    
    /**
     * Only pauses 3 s, ignoring interruption; handleMessages calls it after any publish failure.
     */
    void handleOutOfMemory(){
    	try{
    		Thread.sleep(3000);
    	}catch(InterruptedException ie){
    		
    	}
    }
    
    void resetOutOfMemoryState(){
    }
    
    @Override
    public void start() throws CommException
    {
    }

    @Override
    public void stop() throws CommException
    {
    }

    /**
     * Must run before publish or handleMessages. It binds this publisher to its dispatcher manager
     * and takes that manager's transport factory, which must be a BrokerTransportFactory. It then
     * sets both multi-transport flags and reads the static retry settings. Without processor
     * properties, both retry settings keep their current values.
     */
    @Override
    public void init() throws CommException
    {
        // get the default transport
        _dm = DispatcherManager.getDispatcherManager(this);
        _btf = (BrokerTransportFactory) _dm.getTransportFactory();
    	
        if (_btf.isProducerMultiTransport())
            _multiStandardTransport = true;
        else
            _multiStandardTransport = false;
        if (_btf.isReplyMultiTransport())
            _multiReqReplyTransport = true;
        else
            _multiReqReplyTransport = false;
    	
        // read in retryCount and retryInterval
        IData processingProps = Configurator.getProcessorProps();
        if (processingProps != null)
        {
            IDataCursor cr = processingProps.getCursor();
            // Missing or unreadable RETRYCOUNT falls back to 3 through the default argument.
            _retryCount = IDataUtil.getInt(cr, "RETRYCOUNT", DEFAULT_RETRY_COUNT);
            String retryInterval = IDataUtil.getString(cr, "RETRYINTERVAL");
            if (retryInterval == null)
                _retryInterval = RETRY_INTERVAL;
            else
                try
            {
                    // A RETRYINTERVAL that is not a whole number of milliseconds falls back to
                    // 10000, as does a missing one.
                    _retryInterval = Long.parseLong(retryInterval);
                }
                catch (NumberFormatException nfe)
                {
                    _retryInterval = RETRY_INTERVAL;
                }
        }

    }

    public void shutdown() throws CommException
    {
    }
    
    @Override
    public void persistOutboundMessage(String msgid, long seqno, Object msg) throws PersistenceException {
        // The throttle check runs before the lock, so a full store with a disconnected broker
        // blocks the caller here. Persists are serialized on the store object. A TSException maps
        // as follows: duplicates become DupeMsgException; messages mentioning "OutOfMemoryError"
        // are retried through handleOutOfMemoryError after the lock is released; all others become
        // PersistenceException.
        try
        {
        	_maxThrottle.increment();
        	synchronized(_msgStore){
				try{
					persist(msgid, seqno, msg);
				}catch(OutOfMemoryError oom){
					handleOutOfMemoryError(msgid, seqno, msg);
				}
		    	storeIsNotDrained();
        	}
        }
        catch (TSException tse)
        {
        	if(tse instanceof TSDupeMsgException){
        		throw new DupeMsgException(tse);
        	}else{
	        	if((tse.getMessage() == null || tse.getMessage().indexOf("OutOfMemoryError") == -1)){
	        		throw new PersistenceException(tse);
	        	}else{
	        		try{
	        			handleOutOfMemoryError(msgid, seqno, msg);
	        		}catch(TSException oom){
	        			// If the memory-pressure retry also fails, the original exception is
	        			// wrapped, not the retry's.
	        			throw new PersistenceException(tse);//throw original exception
	        		}
	        	}
        	}
        }
    }
    
    /**
     * Retries persisting a message after running out of memory.
     * 
     * @throws TSException if persisting still fails
     */
    void handleOutOfMemoryError(String msgid, long seqno, Object msg) throws TSException{
    	//wait, free enough memory to proceed, and try to persist again
    	//after brief delay
    	//log progress so we know we are working on it, and if it
    	//doesn't do anything, that we keep trying
    	JournalLogger.logError(77, 98);
    	// Up to three attempts, each after a 3 s sleep. A TSException whose message does not
    	// mention "OutOfMemoryError" is rethrown at once. Memory-related failures, whether
    	// TSException or OutOfMemoryError, are retried until the third attempt and then rethrown.
    	int maxtries = 3;
    	int tries = 0;
    	do{
    		tries++;
        	try{
        		Thread.sleep(3000);
        	}catch(InterruptedException ie){
        		//oh well, don't worry about it
        	}
        	
        	try{        	
				persist(msgid, seqno, msg);
        		JournalLogger.logError(79, 98);
        		return;//success
        	}catch(TSException oome){        		
        		if(oome.getMessage() != null && oome.getMessage().indexOf("OutOfMemoryError") != -1){
        			if(tries >= maxtries){	        		
	        			JournalLogger.logError(78, 98);
	        			throw oome;
        			}        			
        		}else{
        			throw oome;
        		}
        	}catch(OutOfMemoryError oome){        		
        		if(tries >= maxtries){	        		
        			JournalLogger.logError(78, 98);
        			throw oome;
        		}
        	}
    	}while(true);
    }
        
    /**
     * Static, so it returns the value set by the most recent init of any instance, or 3 before any
     * init.
     */
    public static int getRetryCount()
    {
        return _retryCount;
    }
	
    /**
     * Holds back persisting while the store is at its size limit and the broker is down; maxmax is
     * fixed when the handler is constructed.
     */
    class Throttle{
		final int maxmax;
		Throttle(){
			// If the looked-up value does not parse as an integer, the limit becomes 50000.
			String maxmaxStr = Config.getProperty("500000", "watt.server.control.maxPersist");
			int mx;
			try{
				mx = new Integer(maxmaxStr);
			}catch(Exception ex){
				mx = 50000;
			}
			maxmax = mx;
		}
		/**
		 * Adds nothing to any count despite the name. When the store holds at least maxmax
		 * messages and the broker is disconnected, it logs and blocks until reconnection. With a
		 * connected broker it returns at once, even at the limit. Errors are logged and never
		 * thrown, so persisting continues. A count of -1 never reaches the limit.
		 */
		public void increment(){
			try{
				int current = 0;
				if(_msgStore!=null){
					current = getMessageCount();
				}
				if(current >= maxmax){
					if(!_brokerSensor.isConnected()){
						JournalLogger.logError(74, 98);
						_brokerSensor.waitIfNotConnected();						
					}
				}
			}catch(Exception e){
				AuditLogManager.errorLog(e);
			}
		}
    }
    
    private Throttle _maxThrottle;
}
