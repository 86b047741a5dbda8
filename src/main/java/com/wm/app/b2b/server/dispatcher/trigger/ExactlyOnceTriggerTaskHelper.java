/*
 * Settles messages for exactly-once triggers once processing ends. On success it first marks the
 * message complete in the in-doubt resolver, then either acks through the transport, returns it to
 * the trigger's volatile queue, or acks through MigrationPersistenceManager, depending on the data
 * source and ack flag. The constructor only passes its arguments to VolatileTriggerTaskHelper, so
 * postProcess is the only behaviour this class changes.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.MigrationPersistenceManager;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.ITriggerOutputDispatcher;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.util.JournalLogger;

public class ExactlyOnceTriggerTaskHelper extends VolatileTriggerTaskHelper
{


    public ExactlyOnceTriggerTaskHelper(DispatcherMessage msg, Trigger trigger, IMessageState msgState, IDispatcherManager dm, IMessageStore store, ITriggerOutputDispatcher tod)
    {
       super(msg, trigger, msgState, dm, store, tod);
    }

    @Override
    public void postProcess(DispatcherMessage msg, boolean success, boolean ack)
    {

        // delete the UUID from the In Doubt Resolver
        try
        {
           // Only a successful run marks the message complete; volatile messages (PTYPE header
           // "0") are skipped, as are triggers without in-doubt detection or resolve-with-history.
           if (success)
           {
              // Do not delete messages on inbound that are of type volatile
              boolean isVolatile = false;
              if ((msg.getHeader("PTYPE") != null) &&
                  "0".equals(msg.getHeader("PTYPE").getValue()))
                 isVolatile = true;

              if (!isVolatile && _trigger.getInDoubtDetection())
              {
                 if (_trigger.getResolveWithHistory())
                    ackInDoubtResolver(msg);
              }
           }
        }
        catch (Throwable e)
        {
           // A resolver failure is only logged, so the ack or requeue below still runs.
           Object args[] = new Object[3];
           args[0] = e.toString();
           args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_REMOVE_FROM_IDR);
           args[2] = _trigger.getNSName();
           JournalLogger.logCritical(49, 98, args);
        }
        try
        {
           // Messages without a data source are settled by the transport or the volatile queue;
           // those with one go to MigrationPersistenceManager whatever the ack flag says.
           if (msg.getDataSource() == null)
           {
              if (ack)
                 ackTransport(msg, _trigger);
              else
              {

                  // On a nack the message goes back only if the volatile store is a SimpleQueue;
                  // with any other store nothing is returned here.
                  Object store = _trigger.getProcessingState().getVolatileMessageStore();

                  if (store instanceof SimpleQueue)
                  {
                      SimpleQueue simpleQueue = (SimpleQueue)store;
                      // Concurrent triggers return the message with put, while serial triggers use
                      // putBack instead.
                      if (_trigger.allowsConcurrent())
                      {
                          simpleQueue.put(msg);
                      }
                      else
                      {
                          simpleQueue.putBack(msg);
                      }
                  }
              }
           }
           else
           {
              MigrationPersistenceManager.ackMessage(msg);
           }
        }
        catch (Throwable e)
        {
           // Any ack or requeue failure is logged as critical and not rethrown to the caller.
           Object args[] = new Object[3];
           args[0] = e.toString();
           args[1] = Util.getStringFromBundle("com.wm.app.b2b.server.resources.DispatchExceptionBundle", DispatchExceptionBundle.UNABLE_TO_ACK);
           args[2] = _trigger.getNSName();
           JournalLogger.logCritical(49, 98, args);
        }
    }

  }
