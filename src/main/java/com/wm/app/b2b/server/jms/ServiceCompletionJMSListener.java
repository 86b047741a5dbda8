package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.Map;

/**
 *This class is used as a service completion callback that delists JMS
 *transacted sessions and closes on-demand consumers.
 *
 */
public class ServiceCompletionJMSListener implements IServiceCompletionListener {

    /**
     *
     * @param pipeline
     * @throws ServerException
     * @throws ISRuntimeException
     */
    public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException {
        try{
            // Consumers are closed and the invoke state is cleared even when delisting throws.
            delistResources(true, pipeline);
        }finally{

           // Automatically close all OnDemandConsumers
           // that were not explicitly closed, to prevent a leak
            closeOnDemandConsumers(true); // The flag is not used

        }

    }

    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException {
        try{
           delistResources(false, pipeline);
        }finally{
           // Automatically close all OnDemandConsumers
           // that were not explicitly closed, to prevent a leak
           closeOnDemandConsumers(false); // The flag is not used
        }             
    }

    @Override
    public int getPriorityID() {
        // Priority value 1 is reported to the service completion framework.
        return 1;
    }

    /**
     *
     * @param successFlag true for successful service execution ; false otherwise
     * @param pipeline
     * @throws ServerException
     * @throws ISRuntimeException
     */
    protected void delistResources(boolean successFlag, IData pipeline) throws ServerException, ISRuntimeException{
        InvokeState state = InvokeState.getCurrentState();
        JMSInvokeState jmsState = state.getJMSInvokeState();
        TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
        if ( sessionMap != null ) {

            // Every session is delisted before any error is raised, so one failure cannot skip the
            // others.
            ISRuntimeException lastRetryableError = null;
            Throwable lastFatalError = null;

            // delist all sessions using the invocation status flag
            Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
            while(it.hasNext()) {
                try {
                    TransactedSession ts = it.next().getValue();        
                    ts.delist(successFlag);
                } catch (ISRuntimeException rte) {
                	lastRetryableError = rte;
                } catch (Throwable t) {
                    lastFatalError = t;
                }
            }

            // Since we have now delisted, close the transaction sessions.
            closeTransactedSessions(sessionMap);

            // Only after closing the session, throw the exception, if any.
            if (lastFatalError != null) throw new ServiceException(lastFatalError);
            if (lastRetryableError != null) throw lastRetryableError;
        }
    }

    /**
     * When the pub/sub client has successfully delisted ( i.e. completed the transaction ),
     * it is necessary to close the transacted session.
     *@param sessionMap
     */
    protected void closeTransactedSessions(TransactedSessionMap sessionMap) {
        Iterator<Map.Entry<String, TransactedSession>> it = sessionMap.iterator();
        while(it.hasNext()) {
            try {
                TransactedSession ts = it.next().getValue();
                // Close failures are logged so that the remaining sessions still close.
                ts.onComplete();
            } catch(Throwable t) {
                JournalLogger.logError(22, 134, t.toString());
            }
        }

    }

    private void closeOnDemandConsumers( boolean successFlag) {
        InvokeState state = InvokeState.getCurrentState();
        JMSInvokeState jmsState = state.getJMSInvokeState();
        try {
            OnDemandConsumerList consumers = jmsState.getOnDemandConsumerList();
            if (consumers != null && !consumers.isEmpty()) {
                Iterator<OnDemandConsumer> it = consumers.iterator();
                while (it.hasNext()) {
                    OnDemandConsumer cons = it.next();
                    cons.close();
                }
            }
        } finally {
            // The JMS invoke state is always cleared, even when a consumer close throws, so the
            // next service starts fresh.
            state.setJMSInvokeState(null);
        }
    }

}
