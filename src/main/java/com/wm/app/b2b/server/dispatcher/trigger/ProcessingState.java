package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;

/**
 * Keeps track of the state of an individual trigger
 */
public class ProcessingState
{

    public ProcessingState(Trigger t)
    {
       trigger = t;
    }
    /**
     * value indicating the delivery toggle
     */
    protected boolean allowDelivery;

    /**
     * value indicating the process queue toggle
     */
    protected boolean allowExecute;

    /**
     * in-memory reference to the trigger
     */
    protected Trigger trigger;

    /**
     * batch ACK for the trigger
     */
    protected TriggerBatchACK _back;

    /**
     * in-memory reference to the message store for transport, if it exists.
     */
    protected Object messageStore;

    /**
     * in-memory reference to the volatile message store for transport, if it exists.
     */
    protected Object volatileMessageStore;

    private static final boolean _debug = false;
    /**
     * Returns the enable state of delivery functionality
     */
    public synchronized boolean isDeliveryEnabled()
    {
        return allowDelivery;
    }

    /**
     * Returns the enable state of the execute (processing) functionality
     */
    public synchronized boolean isExecuteEnabled()
    {
        return allowExecute;
    }

    /**
     * Enables the delivery functionality if true
     */
    public synchronized void setDeliveryEnabled(boolean flag)
    {
        allowDelivery = flag;
    }
    /**
     * Enables the execute (processing) functionality
     */
    public synchronized void setExecuteEnabled(boolean flag)
    {
        allowExecute = flag;
    }

    /**
     * Returns the volatile message store.
     */
    public Object getVolatileMessageStore()
    {
        return volatileMessageStore;
    }

    /**
     * Sets the volatile message store.
     */
    public void setVolatileMessageStore(Object ims)
    {
        volatileMessageStore = ims;
    }


    /**
     * Returns the message store.
     */
    public Object getMessageStore()
    {
        return messageStore;
    }

    /**
     * Sets the message store.
     */
    public void setMessageStore(Object ims)
    {
        messageStore = ims;
    }

    public void setTriggerBatchACK(TriggerBatchACK back)
    {
       _back = back;
    }

    public TriggerBatchACK getTriggerBatchACK()
    {
       return _back;
    }

    /**
     * Stores start only when the state is 2, the running state. Any other value leaves them
     * untouched.
     */
    public void startMessageStores(int state)
      throws PersistenceException
    {
       /*
        * stores are started up only when in the running state
        */
       if (state == 2)
       {
          try {
             IMessageStore triggerStore = (IMessageStore)getMessageStore();
             if (triggerStore != null && triggerStore.isStartable())
             {
                // Only a store that reports itself as startable is started.
                triggerStore.start();
             }
            // The volatile store is started here only when exactly-once is not supported.
            if (!Configurator.isExactlyOnceSupported())
            {
                IMessageStore volatileTriggerStore = (IMessageStore)getVolatileMessageStore();
                if (volatileTriggerStore != null && volatileTriggerStore.isStartable())
                {
                   volatileTriggerStore.start();
                }
            }
          } catch (TSException tse) {
             // The store error is wrapped so callers only need to handle PersistenceException.
             throw new PersistenceException(tse);
          }
       }
    }

    /**
     *   Disables execution of docs by the trigger
     */
    public void disableExecution()
    {
        // set the enabling of Execute to false
        setExecuteEnabled(false);

        try
        {
            InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
            if (ibds != null)
            {
                try
                {
                    TriggerInputControl tic = (TriggerInputControl) ibds.find(trigger.getNSName().getFullName());
                    if (tic != null)
                        tic.disable();
                } catch (ControlException ce)
                {}
            }

            TriggerDispatcherStrategy st = TriggerDispatcherStrategy.getInstance();
            if (st != null)
            {
                try
                {
                    TriggerOutputControl torc = (TriggerOutputControl) st.find(trigger.getNSName().getFullName());
                    if (torc != null)
                       torc.disable();
                } catch (ControlException ce)
                {}
            }

            // quiesce and close any running message stores
            if (messageStore instanceof IMessageStore)
            {
               IMessageStore ims = (IMessageStore)messageStore;
               if (ims != null && !ims.isStopped())
               {
                   // The store is quiesced and its listener removed before it is closed, so no
                   // delivery reaches a closing store.
                   ims.quiesce();
                   ims.setListener(null);
                   ims.close();
               }
            }
            if (volatileMessageStore instanceof IMessageStore)
            {
               IMessageStore ims = (IMessageStore)volatileMessageStore;
               if (ims != null && !ims.isStopped())
               {
                   ims.quiesce();
                   ims.setListener(null);
                   ims.close();
               }
            }
        } catch (TSException tse)
        {
            // A store error is only printed. The remaining store may stay open when the first
            // store's close fails.
            tse.printStackTrace();
        } catch (InterruptedException ie) {
           // Gracefully handle an invoke interrupt.
        }
    }


}
