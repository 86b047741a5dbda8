/*
 * Moves batches of messages from a broker transport into a SimpleQueue message store, and posts
 * the shared message-available semaphore so readers of that store wake up. doWork looks up the
 * transport for this client, reads up to the configured number of events, and stores the whole
 * batch with one put. If memory runs out, handleOutOfMemoryCondition stores the messages one at a
 * time instead. A message that still cannot be stored is audit-logged and acknowledged on the
 * transport.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class ExactlyOnceConsumer extends DefaultConsumer
{
  public ExactlyOnceConsumer(BrokerTransportFactory brokerTransportFactory, String name, Object msgStore, LatchedSemaphore ms, TriggerInputControl tic)
  {
    super(brokerTransportFactory, name, msgStore, ms, tic);
  }
  /**
   * Has an empty body, so calling it on this consumer sends no acknowledgement for the given
   * sequence numbers.
   */
  protected void ackTransport(BrokerBaseTransport bbt, long[] seqNo) throws TransportException
  {
  }
  /**
   * Returns the number of messages received in this pass, or 0 when there is no transport or
   * nothing was read.
   */
  public int doWork() throws Exception
  {
    DispatcherMessage[]
     brokerEvents = null;
    brokerEvents = null;
    // The transport can be null for this client id; then brokerEvents stays null and the method
    // returns 0 without touching the store.
    BrokerBaseTransport btrans = (BrokerBaseTransport) _brokerTransportFactory.getTransport(_brokerClientId);
    if (btrans != null)
      brokerEvents = receiveEvents(btrans, _noOfEventsToRead, _timeBetweenGetEvents);          

    if (brokerEvents == null)
      return 0;
    
    JournalLogger.logDebugPlus(2,6,98, _name, String.valueOf(brokerEvents.length));
    
    try 
    {
      // _msgStore must be a SimpleQueue, which is what ExactlyOnceConsumerFactory passes in.
      SimpleQueue sq = ((SimpleQueue)_msgStore);
      sq.put(brokerEvents);
    } 
    catch (OutOfMemoryError ooe) 
    {
      JournalLogger.logError(80, 98, _name);
      handleOutOfMemoryCondition(btrans, brokerEvents);
    }
    catch (PersistenceException pe) 
    {
      String msg = pe.getMessage();
      boolean isHandledException = false;
      if ((msg != null) && (msg.length() > 0)) {
        // A PersistenceException whose message contains "OutOfMemoryError" is retried one message
        // at a time, like a real OutOfMemoryError. Any other persistence failure is only logged,
        // and that batch is not retried.
        if (msg.indexOf("OutOfMemoryError") != -1) {
          isHandledException = true;
          JournalLogger.logError(80, 98, _name);
          handleOutOfMemoryCondition(btrans, brokerEvents);
        }
      }
      if (!isHandledException) {
        Object[] substitution = { _name, pe.getMessage() };
        JournalLogger.logError(31, 98, substitution);
      }
    }
    finally
    {
      // Posted whether or not the put succeeded, so a waiting reader always rechecks the store.
      if (_messageAvailable != null)
        _messageAvailable.semPost();
    }        

    // The batch length is returned even when storing failed and the error was only logged.
    return brokerEvents.length;
  }
  public int getMessageStoreSize()
  {
    // Without a store of its own, the count comes from the superclass.
    if (_msgStore == null) {
      return super.getMessageStoreSize();
    }
    try
    {
      return ((SimpleQueue) _msgStore).size(); 
    }
    catch(PersistenceException pe)
    {
      // -1 tells the caller the size could not be read.
      return -1;
    }
  }
  
  /**
   * Walks the batch in order and puts each message into the queue on its own. A stored slot is set
   * to null and the semaphore is posted once for it. If a message hits OutOfMemoryError, it is
   * audit-logged and its broker sequence number is acknowledged, so it is not kept. If it hits a
   * PersistenceException, it is dropped and logged without any acknowledgement.
   */
  protected void handleOutOfMemoryCondition(BrokerBaseTransport btrans, DispatcherMessage[] brokerEvents) throws PersistenceException, TransportException
  {
    boolean wentThru = false;
    
    SimpleQueue sq = ((SimpleQueue)_msgStore);
      
    for (int i=0; i<brokerEvents.length; i++) {
      wentThru = false;
      try {
        sq.put(brokerEvents[i]);
  
        // free the heap mem held up by the object
        // previously referenced by the below index
        brokerEvents[i] = null;
      
        Configurator.sleep(1);
        wentThru = true;
      } catch (OutOfMemoryError oom) {
        JournalLogger.logError(81,
         98, _name, brokerEvents[i]!=null?brokerEvents[i].getType():"null" );
        try {
          if (brokerEvents[i] != null) {
            PersistenceManager.auditLogDocument(brokerEvents[i], btrans.getClientID(), 4);  
          }
          DispatcherMessage evt = brokerEvents[i];
          Header hdr = evt.getHeader("rseqn");
          // The "rseqn" header carries the broker sequence number as decimal text; the transport's
          // acknowledge call takes it wrapped in a one-element array.
          long[] seqNum = new long[]{Long.parseLong(hdr.getValue())};
          brokerEvents[i] = null;
          // A sequence number of 0 is never acknowledged, the same rule MessageRouter.ackTransport
          // applies.
          if (seqNum[0] != 0) {
            btrans.acknowledge(seqNum);
          }
        }
        catch (OutOfMemoryError oom2) {}
      } catch (PersistenceException pse) {
        brokerEvents[i] = null;
        JournalLogger.logError(31, 98, _name, pse.getMessage());
      }
      
      // The semaphore is posted only for messages that were actually stored, once per message.
      if (wentThru) {
        if (_messageAvailable != null)
          _messageAvailable.semPost();
      }
    }
  }
}
