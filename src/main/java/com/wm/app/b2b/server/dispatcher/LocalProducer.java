/*
 * Delivers messages straight to triggers through TriggerManager rather than to a broker. When
 * delivery succeeds, persist posts the message-available semaphore. When no trigger accepts the
 * message, persist logs it as critical and throws RejectedMessageException. start and stop do
 * nothing.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.RejectedMessageException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class LocalProducer extends Producer
{
  protected TriggerManager
    _triggerManager;
  private LatchedSemaphore
    _messageWait;
  private final String
    _name = "LocalProducer";
  
  public LocalProducer(LatchedSemaphore messageAvailable) throws CommException
  {
    super();
    _messageWait = messageAvailable;
    _triggerManager = TriggerManager.getDefault();
  }
  
  private boolean deliverToTriggers(DispatcherMessage evt, String msgID, long seqID) throws CommException {
	    boolean ret = false;
	    
	    // A "PTYPE" header equal to "0" is passed as true for the last argument, which
	    // MessageRouter names isVolatile. A missing header, any other value or a null message
	    // passes false.
	    if(evt != null && evt.getHeader("PTYPE") != null && "0".equals(evt.getHeader("PTYPE").getValue())) {
	        ret = _triggerManager.deliverToTriggers(evt, msgID, seqID, true);
	    } else {
	        ret = _triggerManager.deliverToTriggers(evt, msgID, seqID, false);
	    }
	   
	    return ret;
	   }
  
  public void persist(String msgID, long seqID, DispatcherMessage evt) throws CommException
  {
    JournalLogger.logDebugPlus(2,11,98, _name);
    // Deliverable messages wake waiting readers through the semaphore and return early; the code
    // below only runs on rejection.
    if (deliverToTriggers(evt, msgID, seqID)) {
      _messageWait.semPost();
      return;
    }     
    JournalLogger.logCritical(24, 98, evt.getType());
    // The exception message is the bundle text for NO_TRIGGER_FOR_EVENT with the event type
    // appended.
    throw new RejectedMessageException(Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.NO_TRIGGER_FOR_EVENT)+evt.getType());
  }

  public void start() throws CommException
  {
    
  }

  public void stop() throws CommException
  {
    
  }

}
