package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.RequestReplyException;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Header;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/****************************************************************************************/
/****************************************************************************************/
/*			REQUEST/REPLY HANDLER
 * 
 *
/****************************************************************************************/
/****************************************************************************************/
public class RequestReplyHandler  implements Runnable {

	BrokerTransportFactory _btf = null;
	/**
	 * Static, so each new handler replaces the mailbox of any earlier one; all access must hold
	 * the map's own monitor.
	 */
	private static HashMap /*<String,Request>*/ _mailBox;
	Thread _readers [] ;
	Thread _sweeper;
    boolean _keepRunning;
    private BrokerSensor _brokerSensor = null;
	protected BrokerTransportFactory _brokerTransportFactory = null;
    private LatchedSemaphore _privateLatch;
    public final String NAME = "webM IS RequestReplyHandler";
	/**
	 * Each getEvents call blocks up to this many milliseconds, so a reader notices a cleared
	 * _keepRunning at most this late unless interrupted.
	 */
	private static int _timeBetweenGetEvents = 300000;	//5 Minutes
	private static int _maxReplies = 5; 
	private static int _sweeperInterval = 30000; 
    private static final boolean _debug = false;
	private static final String ERROR_REPLY = "pub.publish.notification:error";
	private static final String MAX_REPLY = "watt.server.broker.replyConsumer.fetchSize";
	private static final String SWEEPER_INTERVAL_KEY = "watt.server.broker.replyConsumer.sweeperInterval";
	private BrokerTransport[] _multiTransport = null;
	
	public RequestReplyHandler(BrokerTransportFactory btf, BrokerSensor brokerSensor) {
		_mailBox = new HashMap(11);
		_btf = btf;
		_brokerSensor = brokerSensor;
		// A missing or unparsable property leaves the default; the empty catch blocks keep
		// construction from failing on bad configuration.
		String sInterval = Config.getProperty("" + _sweeperInterval, SWEEPER_INTERVAL_KEY);
		try {
			_sweeperInterval = Integer.parseInt(sInterval);
		} catch (Exception e) {};
		String sMax = Config.getProperty("" + _maxReplies, MAX_REPLY);
		try {
			_maxReplies = Integer.parseInt(sMax);
		} catch (Exception e) {};			
	}

	/**
	 * Start the requestreply readers and the sweeper
	 */
	public void start() {
		_keepRunning = true;
		// One reader thread per transport; the index suffix in each thread name is how run() picks
		// its transport, so names and array order must stay in step.
		if(_btf.isReplyMultiTransport() && _btf.getMultiReqRep() != null){
			_multiTransport = _btf.getMultiReqRep();
			_readers = new Thread [_multiTransport.length];
			for(int i=0; i<_readers.length; i++ ){
				_readers[i] = new Thread(this, this.NAME+"_"+i);;
			}
		}
		else {
			_readers = new Thread [1];
			_readers[0] = new Thread (this,this.NAME);
			_multiTransport = new BrokerTransport[1];
			_multiTransport[0] = _btf.getRequestReplyTransport();
		}
		for(int i=0; i<_readers.length; i++ ){
			_readers[i].start();
		}
		_sweeper = new Thread(new MailBoxSweeper(_sweeperInterval), "webM IS RequestReplySweeper");
		_sweeper.start();
	}
	
	private static int _tag=0;
	/**
	 * Tags start at 1 and only go up; a tag identifies a pending request in the mailbox until it
	 * is removed.
	 */
	private synchronized int getTag() {
		return ++_tag;
	}
	
	/* this is the thread that listens for reply messages to requests.  It hands the 
	 * reply message to unblockRequestorWithReply to handoff to the original request's 
	 * thread.
	 *  
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// get initial transport
		BrokerTransport bt = null;
		String tname = Thread.currentThread().getName();
		DispatcherMessage[] brokerEvents = null;
		// The single-transport reader has no suffix and always uses index 0.
		if(tname.equals(this.NAME)){
			bt = _multiTransport[0];
		}
		else{
			// reader threads are named "<NAME>_<transport index>"
			try {
			int index = tname.lastIndexOf("_");
			String sindex = tname.substring(index+1);
			int i = Integer.parseInt(sindex);
			// If the name does not parse or the index is out of range, bt stays null and the
			// thread exits without reading.
			bt = _multiTransport[i];
			}
			catch (Throwable e){
				
			}
		}
	if (bt != null) {
		JournalLogger.logDebug(34, 98, tname);
	    while (_keepRunning) {
	    	// get next reply document from broker
	    	try {
	    		// Blocks while the broker is disconnected rather than spinning on failing reads.
	    		_brokerSensor.waitIfNotConnected(); 		
	    		brokerEvents = bt.getEvents(_maxReplies,-1,_timeBetweenGetEvents);
	    		// message is non null, let's process it.
	    		if (brokerEvents != null && brokerEvents.length > 0)  {
	    			long[] ackSeqNo = new long[brokerEvents.length];
	    			boolean needAck = false;
	    			for(int i=0; i< brokerEvents.length; i++){
	    				// Assumes every reply carries an rseqn header holding a number; a missing
	    				// header or non-number falls to the outer catch and the whole batch is
	    				// skipped unacknowledged.
	    				Header hdr = brokerEvents[i].getHeader("rseqn");
	    				ackSeqNo[i] = Long.parseLong(hdr.getValue());
	    				if(ackSeqNo[i] == 0){
	    					// A zero sequence number is stored as -1 and needs no acknowledgement;
	    					// the batch is acknowledged only if at least one event had a real
	    					// number.
	    					ackSeqNo[i] = -1;//Add nop sequence no to the event
	    				}
	    				else{
	    					needAck = true;
	    				}
	    				// decode byte [] into IData
	    				BrokerEventCoder.decodeToIData(brokerEvents[i], true);
	    				// unblock thread and validate reply
	    	    		String stag = "";	    	
	    	    		IData data1 = (IData) brokerEvents[i].getData();
	    	    		IDataCursor cursor = data1.getCursor();
	    	    		IData envelope = (IData) IDataUtil.get(cursor, "_env");
	    	    		if (envelope != null) {
	    	    			IDataCursor eCr = envelope.getCursor();
	    	    			if (eCr.first("tag")) {
	    	    				// The tag must be an Integer, as publishReq stores it; an empty
	    	    				// tag matches no request and the reply is logged as an error.
	    	    				stag = ((Integer) eCr.getValue()).toString();
	    	    			}
	    	    			eCr.destroy();
	    	    		}
	    	    		cursor.destroy();
	    				try {
	    					unblockRequestorWithReply(stag, brokerEvents[i]);
	    				} catch (CommException e) {
	    					// Errors after stop() are not logged, since unblocking then races
	    					// shutdown.
	    					if (_keepRunning) {
	    						JournalLogger.logError(36, 98, tname, e);
	    					}
	    				}
	    			}
					if(needAck){
						// Acknowledgement happens after every event in the batch has been handed
						// over, even if some had no waiting request.
						bt.acknowledge(ackSeqNo);
			        }
	    		}
	    	} // try 
	    	catch (TimeoutException tout) {
	    	} catch (Throwable t) {
	    		if (t instanceof EndpointUnavailableException) {
	    			JournalLogger.logDebugPlus(1, 35, 98, tname);
	    		}
	    		else if (t instanceof CommException) {
	    			JournalLogger.logError(36, 98, tname, t);
	    		}
	    		else {
	    			JournalLogger.logDebug(62, 98, this.NAME, t.toString());
	    		}
	    		
	    		// take a break and retry 
				if (_keepRunning) {
					try {
						// Pause before retrying so a broken connection does not cause a tight
						// error loop.
						Thread.sleep(_brokerSensor.getBrokerPollingInterval() + 30);
					} catch (InterruptedException e) {
					}
				}
	    	} // catch
	    } // while _keepRunning
	} // bt != null
		JournalLogger.logDebugPlus(4, 37, 98, tname);
	} // end of run()


	/**
	 */
	public void stop() {
		try {
			// Readers and sweeper poll this flag; interrupting wakes them from sleep or a blocking
			// read so they see it sooner.
			_keepRunning = false;
			_sweeper.interrupt();
			for(int i=0; i< _readers.length; i++){
				_readers[i].interrupt();				
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Sends a message to the broker and waits up to timeout milliseconds for a reply.
	 * @param uuid the persistence ID
	 * @param msg DispatcherMessage to be sent
	 * @param producer the Producer used to send the message
	 * @param timeout long, number of milliseconds to wait for a reply, 0 == infinite
	 * @return DispatcherMessage reply
	 * @throws CommException
	 */
	public DispatcherMessage publishAndWait(String uuid, DispatcherMessage msg, Producer producer, long timeout) 
		throws CommException {
			// The request is registered in the mailbox before the message is persisted, so a fast
			// reply cannot arrive before its waiter exists.
			String stag = publishReq(uuid, msg, producer, timeout);
			return waitReply(stag);
		}
	
	
	
	/**
	 * Send a message to the broker and register a request awaiting the reply
	 * assumes body of dispatcher message is an IData
	 * @param uuid the persistence ID
	 * @param msg DispatcherMessage to be sent
	 * @param producer the Producer used to send the message
	 * @param timeout long, number of milliseconds to wait for a reply, 0 = infinite
	 * @return tag String
	 * @throws CommException
	 */
	public String publishReq(String uuid, DispatcherMessage msg, Producer producer, long timeout) 
		throws CommException {
		String replyMsgName = null;
		int i = getTag();
    	String stag = Integer.toString(i);
		// check for header rmsg
		Header header = msg.getHeader("rmsg");
		if (header != null) {
			replyMsgName = header.getValue();
		}
		// messages navigates to envelope for tag
		IData data = (IData)msg.getData();
		IDataCursor cursor = data.getCursor();
		IData envelope = (IData) IDataUtil.get(cursor, "_env");
		// The tag travels in the _env envelope; the replier is expected to echo it back so the
		// reply reader can find this request.
		if (envelope == null) {
			envelope = IDataFactory.create();
			cursor.insertAfter("_env", envelope);
		}
		IDataCursor eCr = envelope.getCursor();
		if (eCr.first("tag")) {
			eCr.setValue(new Integer(i));
		} else {
			eCr.insertAfter("tag", new Integer(i));
		}
		eCr.destroy();
		cursor.destroy();

		// save callback information and wait for reply
		Request r = new Request(replyMsgName, timeout);
		// Registered before persist so the reply reader can never miss it; if persist throws, the
		// entry is removed again.
		synchronized(_mailBox) {
			_mailBox.put(stag, r);
		}
		
		boolean sent = false;
		try {
			producer.persist(uuid,1,msg);
			sent = true;
		} finally {
			if (!sent) {
				synchronized(_mailBox) {
					_mailBox.remove(stag);
				}
			}
		}
	
		Statistics.addBrokerXportSent(1);
		
		return stag;
	}
	
	/**
	 * Waits for the reply to the request registered under the given tag
	 * and removes the request from the mailbox.
	 * @param tag the request tag returned by publishReq
	 * @return the reply, or null if there is no such request or it timed out
	 * @throws CommException
	 */
	public DispatcherMessage waitReply(String tag) 
		throws CommException {
		Request mreq = null; 
    	DispatcherMessage msg = null;
		synchronized(_mailBox) {
			mreq = (RequestReplyHandler.Request)_mailBox.get(tag);
			// Null also results when the sweeper has already removed an expired request.
			if (mreq == null)
				return null;
		}
		// block thread until reply comes in
		try {
			msg = mreq.getData();
		} finally {
			synchronized(_mailBox) {
				// Removed whether the wait gave a reply, a timeout or an exception is thrown.
				_mailBox.remove(tag);
			}
		}
		Statistics.addBrokerXportRecv(1);
		return msg;
	}


	
	/**
	 * given a reply msg, extracts the value of the envelope 'tag'
	 * and finds the thread that is awaiting the reply.  
	 * Assigns the returnMsg to Request.msg
	 * 
	 * @param returnMsg
	 * @throws CommException
	 */
	public void unblockRequestorWithReply(DispatcherMessage  returnMsg) 
		throws CommException{
		
			// decode byte [] into IData
			BrokerEventCoder.decodeToIData(returnMsg, true);
			// TODO: Create a util method to do this type of thing
			String stag = "";	    	
    		IData data1 = (IData) returnMsg.getData();
    		IDataCursor cursor = data1 .getCursor();
    		IData envelope = (IData) IDataUtil.get(cursor, "_env");
    		if (envelope != null) {
    			IDataCursor eCr = envelope.getCursor();
    			if (eCr.first("tag")) {
    				stag = ((Integer) eCr.getValue()).toString();
    			}
    			eCr.destroy();
    		}
    		cursor.destroy();			
			unblockRequestorWithReply ( stag, returnMsg);
	
	}
	
	// unblock thread and validate reply
	public void unblockRequestorWithReply (String uuid,
					DispatcherMessage  returnMsg) throws CommException {

			String replyName = null;
			String brokerEventName = null;
			Request mreq = null;
	    	synchronized(_mailBox) {
				mreq = (RequestReplyHandler.Request) _mailBox.get(uuid);
				if (mreq == null) {
					// Thrown when no request waits under this tag, e.g. it already timed out and
					// was removed.
					throw new RequestReplyException(
							DispatchExceptionBundle.class,
							DispatchExceptionBundle.REQUEST_REPLY_ERROR,
							"",
							uuid);
				}
							
			// handle error if the broker responds with pub.publish.notification:error
			replyName = mreq.getReplyMsgName();
			brokerEventName = returnMsg.getType();
			// The error notification is treated as a failure only when the requester expected some
			// other document type.
			if (replyName != null && !replyName.equals(ERROR_REPLY) && brokerEventName != null && brokerEventName.equals(ERROR_REPLY)) {
				// Decode return message and convert to CommException
				BrokerEventCoder.decodeToIData(returnMsg, true);
				IData data1 = (IData) returnMsg.getData();
    			IDataCursor cursor = data1 .getCursor();
    			String adapterType = null;
    			String errorCategory = null;
    			String errorText = null;
    			String eventId = null;
    			
    			adapterType = IDataUtil.getString(cursor, "adapterType");
				errorCategory = IDataUtil.getString(cursor, "errorCategory");
    			errorText = IDataUtil.getString(cursor, "errorText");
    			eventId = IDataUtil.getString(cursor, "eventId");
					Object[] args = new String[]{
								brokerEventName,
								adapterType,
								errorCategory,
								errorText,
								eventId
								};
					CommException ce = new CommException(
								DispatchExceptionBundle.class,
								DispatchExceptionBundle.REQUEST_REPLY_ERROR_REPLY, 
								"", // TODO
								args);
					unblockRequestorWithError(uuid, ce);
					return;
				}	
			// not a publish record
			else if (brokerEventName == null) {
				CommException ce = new CommException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.NOT_PUB_RECORD,
						"", // TODO
						(brokerEventName != null ) ? brokerEventName : null);
				unblockRequestorWithError(uuid, ce);
				return;
			}
			// reply type doesn't match the expected reply document name
			else if (replyName != null && !replyName.equals(brokerEventName) ) {
				Object[] args = new String[]{
						(replyName != null ) ? replyName : null, 
						returnMsg.getType()};
				CommException ce = new CommException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.REQUEST_REPLY_INCORRECT_REPLY_TYPE,
						"", // TODO
						args);
				unblockRequestorWithError(uuid, ce);
				return;
			}
			// all good
			else {
				// Handed over while still holding the mailbox lock; setData only takes the
				// request's own monitor.
				mreq.setData(returnMsg);
			}
		} // synchronized			
	}

				
  	/**
   	 * given an error, finds the thread that is awaiting the reply
   	 * and hands it the error so that the waiting thread throws it
   	 * 
   	 * @param uuid the request tag
   	 * @param ce the error to hand to the waiting thread
   	 * @throws CommException
   	 */
    public void unblockRequestorWithError(String uuid, CommException ce)
        throws CommException {
		Request mreq = null;
		synchronized(_mailBox) {
	
			mreq = (RequestReplyHandler.Request) _mailBox.get(uuid);
			if (mreq == null) {
				throw new CommException(
						DispatchExceptionBundle.class,
						DispatchExceptionBundle.REQUEST_REPLY_ERROR,
						"",
						uuid);
			}
		}
		// Called outside the mailbox lock; the request may already have been removed, and the
		// error is still recorded on it.
		mreq.setError(ce);
	}
    
    
    /*
     * a pending request; the reply or error is handed over under the request's monitor
     */
    final static class Request {
		private DispatcherMessage msg;
		private CommException err;
		private String _replyMsgName = null;
		private long _wait;				// in milliseconds
		private long _expires;			// in milliseconds 
		                
		/**
		 * Create a new Req Rep request data object.
         * @param replyMsgName The expected msgName from the reply
         * @param wait The number of milliseconds (if any) to wait for a reply
		 * 
		 */
		Request(String replyMsgName, long wait) {
			_replyMsgName = replyMsgName;
            _wait = wait;
            if (_wait != 0) {
                _expires = System.currentTimeMillis() + wait;
            } else {
                // -1 marks a request that never expires, which the sweeper also never removes.
                _expires = -1;
            } // if
		} // Request
		
		/**
         * The expected msgName from the reply
         */
		String getReplyMsgName() {
			return _replyMsgName;
		}
		
        /**
         * Check to see if the request has expired.
         * @return true if the request has expired, otherwise false.
         */
        boolean isExpired() {
            if (_expires >= 0 && _expires <= System.currentTimeMillis()) {
                return true;
            } else {
        		return false;
            } // if
        } // isExpired

        /**
         * Assign the response data.
         * @param msg returned message from the sender or null
         */
		synchronized void setData (DispatcherMessage  msg)
		{
			this.msg=msg;
			notifyAll();
		}

        /**
         * Assign the error response data.
         * @param err a CommException error
         */
		synchronized void setError (CommException err)
		{
			this.err=err;
			notifyAll();
		}

        /**
         * Blocks until a reply or error arrives or the request expires.
		 */
		synchronized DispatcherMessage  getData() throws CommException {
			// A reply that arrived before the waiter started is returned without waiting.
			if (msg==null && err==null) {
				 try
				   {
                    if (_wait == 0) {
                        this.wait(0);                        
                    } else {
                                              
					    long remaining = _expires - System.currentTimeMillis();
                        if (remaining > 0) {
                            // A single wait: a spurious wakeup returns whatever is set, possibly
                            // null, instead of waiting again.
                            wait (remaining);
                        } // if
                    } // if
				   } catch (InterruptedException ignore)
                    {
                        // Interruption is reported as a timeout to the caller.
                        throw new CommException(
                                DispatchExceptionBundle.class,
                                DispatchExceptionBundle.REQUEST_REPLY_TIMED_OUT,
                                "");
                    } // try/catch
			} // if
			if (err != null)
				throw err;
            // See if we were released because the response timed out
            if (_wait != 0 && _expires < System.currentTimeMillis()) {
                // The request expired, set the response to null
                msg = null;
            } // if
			return msg;
		}
	}
    
    /*
     * a thread that wakes up every <interval> milliseconds and culls expired request objects.
     */
    class MailBoxSweeper implements Runnable {
    	
    	private long _interval;
    	   
        MailBoxSweeper(long interval) {
            _interval = interval;
        }

        public void run() {
        	while(_keepRunning) {
	        	try {
	            	// Expired requests may linger up to one interval past their deadline.
	            	Thread.sleep(_interval);
	            	synchronized (_mailBox) {
	            		if (!_mailBox.isEmpty()) {
			            	Set entrySet = _mailBox.entrySet();
			            	Iterator entries = entrySet.iterator();
			            	while (entries.hasNext()) {  				
			                	Map.Entry re = (Map.Entry) entries.next();
			                	Request r = (Request)re.getValue();
			                	if (r.isExpired()) {
			                		// Removing through the iterator is required to avoid
			                		// ConcurrentModificationException while walking the map.
			                		entries.remove();   // remove expired request
			                	} // if
			                }  // while
	                	} // if
	            	}
	            } catch (InterruptedException e) {
	            }
        	} // while _keepRunning
        } // run
    } // MailBoxSweeper
}
