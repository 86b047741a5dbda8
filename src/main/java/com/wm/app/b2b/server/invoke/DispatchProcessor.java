package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.ControlledPublishOnSuccess;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.um.producer.Producer;
import com.wm.app.b2b.server.dispatcher.um.producer.PublishOnSuccessEventContainer;
import com.wm.app.b2b.server.dispatcher.um.producer.PublishOnSuccessManager;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Enumeration;
import java.util.Iterator;

/**
 *  Continues the invoke chain and, when the top-level service completes
 *  without an exception, publishes the documents held for publish-on-success.
 */
public class DispatchProcessor implements InvokeChainProcessor {

    /**
     * Runs the rest of the chain first, so the service has finished and its status is final before
     * publish-on-success documents are sent.
     */
    public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException {
        // get the state for the current invocation
        InvokeState istate = InvokeState.getCurrentState();

        // A CommException from dispatching becomes the service's InvokeException; other
        // ServerExceptions propagate unchanged.
        try {
            // continue along the chain
            if (chain.hasNext())
                ((InvokeChainProcessor)chain.next()).process(chain, service, pipeline, status);

            // check if the service raised an exception
            Exception e = status.getException();

            // if there was no exception of any kind..
            if (e == null && status.isTopService() && istate.isUsingPublishOnSuccess()) {
            	// When a publish-on-success event container is present, its events go out as one
            	// batch on its channel and the dispatcher managers are skipped.
            	PublishOnSuccessEventContainer posContainer = istate.getPublishOnSuccessEventContainer();
            	if(posContainer != null) {
                    Producer prod = new Producer(posContainer.getAliasName());
                    prod.sendBatch(posContainer.getChannelName(), posContainer.getEvents());            		
            	} else {
                    // .. dispatch any publish()s to any available dispatchers
                    Enumeration dmgrs = DispatcherManager.list();
                    // Every listed dispatcher manager gets the same invoke state, so each outbound
                    // dispatcher publishes what it holds for this invocation.
                    while (dmgrs.hasMoreElements()) {
                        IDispatcherManager dmgr = (IDispatcherManager)dmgrs.nextElement();
                        dmgr.getOutboundDispatcher().publishOnSuccess(istate);
                    }
            	}
            }
        } catch (CommException e) {
        	// we get a comm exception if we get a problem during dispatching. this isn't really
        	// a problem for the service, but it is for the caller
        	status.setException(new InvokeException(e));
        } finally {
        	// Cleanup runs only for the top service, even when the chain throws, so nested
        	// services never discard documents still owed to the outer invocation.
        	if (status.isTopService()) {            
                if(istate.isUsingPublishOnSuccess()) {
                    // if the top service..clear documents from publish on success
                    PublishOnSuccessManager.getInstance().clearDocuments(istate);
                    // Both publish-on-success holders are cleared, because either may hold
                    // documents for this invoke state.
                    ControlledPublishOnSuccess.getInstance().clearDocuments(istate);
                }
            // clear up cached request reply destinations & handlers
            istate.clearRequestReplyExchange();
        }
    }
}
}
