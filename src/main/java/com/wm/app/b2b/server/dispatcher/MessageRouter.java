/*
 * Store listener that routes each message to triggers, then acknowledges it both on the broker
 * transport and to the store callback. Messages delivered more often than the retry count are
 * audit-logged and rejected. A PersistenceException nacks the message back to the store. Other
 * failures return false with neither an ack nor a nack.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class MessageRouter implements IMessageListener
{
	private LatchedSemaphore _messageWait;
  protected TriggerManager
    triggerManager;
  private static final boolean _debug = false;
  private int
    _retryCount;
  private BaseTransport
    _defaultTransport;
  public MessageRouter(LatchedSemaphore messageWait, BaseTransport defaultTransport)
  {
    _messageWait = messageWait;
    triggerManager = TriggerManager.getDefault();
    // The poison threshold is shared with the outbound handler's retry count.
    _retryCount = OutboundBrokerDocHandler.getRetryCount();
    _defaultTransport = defaultTransport;
  }  
  // method used to route a message from the queue to the appropriate triggers
  // it returns true once the message has been processed and acknowledged
  public boolean handleMessage(Object msg, IMessageState ms, IMessageCB cb)
    throws TSException
  {
    DispatcherMessage
      message = null;

    try
    {
      message = (DispatcherMessage) msg;
      JournalLogger.logDebugPlus(4,11,98, cb.getId());
      int 
        cnt = ms.getDeliveryCount();
      // For example, with a retry count of 3, a delivery count of 4 audit-logs the message and
      // returns false without acknowledging it.
      if (cnt > _retryCount) //poison message.
      {
        JournalLogger.logCritical(25, 98, message.getType(), cb.getId());
        PersistenceManager.auditLogDocument(message, null, 512);
        return false;
      }
      Header hdr = message.getHeader("rseqn");
      // The parsed value is discarded. A missing or non-numeric "rseqn" header throws here,
      // falling to the Throwable catch, which audit-logs the message.
      Long.parseLong(hdr.getValue());
      boolean isVolatile = false;
      if((message.getHeader("PTYPE") != null) && "0".equals(message.getHeader("PTYPE").getValue()))
      	isVolatile = true;
      
      if(triggerManager.deliverToTriggers(message, ms.getMsgId(), ms.getMsgSequence(), isVolatile)) 
      {
    	  _messageWait.semPost();
      }
      else
      {
        // No trigger took the message: error events are logged only at debug level, others as
        // critical. Either way the message is still acknowledged below, so it is not redelivered.
        if (!Dispatcher.ERROR_EVENT.getFullName().equals(message.getType()))
          JournalLogger.logCritical(24, 98, message.getType());
        else
          JournalLogger.logDebugPlus(2,24,98, message.getType());
      }
      // A failed broker acknowledgement is logged at debug level only, and the store ack still
      // goes ahead.
      try
      {
        ackTransport(message);
      }
      catch (Throwable me) 
      {
        JournalLogger.logDebug(95, 98, message.getMsgID());
      }
      cb.ackMessage();
      return true;
    }
    catch(ClassCastException cce)
    {
      JournalLogger.logError(23, 98, cb.getId(), Server.getErrorText(cce));
    }
    catch(com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException ide)
    {
      JournalLogger.logError(23, 98, cb.getId(), Server.getErrorText(ide));
    }
    catch(DupeMsgException dme)
    {
      JournalLogger.logError(30, 98, cb.getId(), Server.getErrorText(dme));
    }
    catch(PersistenceException pe)
    {
      JournalLogger.logError(23, 98, cb.getId(), Server.getErrorText(pe));
      // Only a persistence failure nacks the message; the other catch branches leave it
      // unacknowledged.
      cb.nackMessage();
    }
    catch(Throwable t)
    {
      JournalLogger.logError(23, 98, cb.getId(), Server.getErrorText(t));
      PersistenceManager.auditLogDocument(message, null, 4);
    }
    return false;
  }
  public void ackTransport(DispatcherMessage doc) throws TransportException
  {
    //cant ack without the default transport
    if (_defaultTransport == null)
      return;
    // -1 is only a starting value and is always overwritten by the "rseqn" value.
    long[] seqNo = new long[] { -1 };
    Header hdr = doc.getHeader("rseqn");
    seqNo[0] = Long.parseLong(hdr.getValue());
    if (seqNo[0] == 0)
    {
      // a zero sequence number is not acknowledged
      return;
    }
    // Only a BrokerTransport is acknowledged; any other transport type gets no acknowledgement.
    if (_defaultTransport instanceof BrokerTransport)
      ((BrokerTransport)_defaultTransport).acknowledge(seqNo);
  }
}
