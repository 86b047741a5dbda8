package com.wm.app.b2b.server.resubmit;

import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;

/**
 * ResubmitDataListener is a simple message listener
 * used for resubmission of services asynchronously.
 * Each received message is a ResubmitData object; it is
 * handed to Resubmission for execution and then acknowledged.
 */

public class ResubmitDataListener implements IMessageListener
{
        public boolean handleMessage(Object msg, IMessageState msgstate,
                        IMessageCB msgStore) throws TSException
        {
                // Any message that is not a ResubmitData throws ClassCastException before the
                // acknowledgement.
                Resubmission.invokeServiceResubmission((ResubmitData)msg);
                // Acknowledged once the task is handed to a thread, not when the service finishes.
                // A failing run is not redelivered.
                msgStore.ackMessage();
                return true;
        }

}
