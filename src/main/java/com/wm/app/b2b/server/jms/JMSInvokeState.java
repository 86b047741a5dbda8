package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumerList;
import com.wm.app.b2b.server.jms.producer.ReplyContext;
import com.wm.app.b2b.server.jms.producer.WaitForReplyContextMap;
import com.wm.util.ServerException;

/**
 * Store state on the invoke chain.
 */
public class JMSInvokeState 
{
    /**
     * Null unless the current service was started by a JMS trigger; getJMSTriggerName and isActive
     * both rely on that.
     */
    private JMSTrigger _trigger;   
    private TransactedSessionMap _transactedSessionMap = null;
    private ReplyContext _replyContext = null;
	private WaitForReplyContextMap _waitForReplyContextMap = null;
	private OnDemandConsumerList _onDemandConsumerList = null;
	private boolean _listenerRegistered = false;
		
	
	/*
	 * Maintains association between JMS trigger and service currently being
	 * executed.  This association is present only if service executed by a
	 * JMS trigger.
	 */
	public void setJMSTrigger(JMSTrigger trigger) {
    	_trigger = trigger;
 	}
 	  
  	/**
  	 * Get name of JMS trigger associated with current service execution.
  	 * 
  	 * @return Name of JMS trigger associated with current service execution 
  	 * or null if service not executed by a JMS trigger.
  	 */
  	public String getJMSTriggerName() {
        if (_trigger == null) {
            return null;
        }
        return _trigger.getName();
  	}
    	
    /**
     * Determine whether JMS state associated with current service fields
     * JMS messages. This would be false if service associated with a 
     * disabled JMS trigger or a JMS trigger whose consumer is suspended.
     * 
     * @return Whether JMS subsystem active for this service.
     */
    public boolean isActive() {
     	// With no trigger the state counts as active, so services invoked outside a trigger are
     	// never treated as suspended.
     	if (_trigger != null) {
     	    return (_trigger.isEnabled() && !_trigger.isConsumerSuspended());   
        }
        return true;
    }
    
    /*
	 * Maintains a ReplyContext state.
	 */
	public void setReplyContext(ReplyContext replyContext) {
		_replyContext = replyContext;
	}

	public ReplyContext getReplyContext() {
		return _replyContext;
	}
    
    /*
     * Lazily creates the transacted session map for this service.
     */
    public TransactedSessionMap getTransactedSessionMap() {
    	// Created on first use and then reused, so every caller on this invoke state shares one
    	// map. There is no locking, so it assumes a single thread per invoke chain.
    	if (_transactedSessionMap == null) {
    	    _transactedSessionMap = new TransactedSessionMap();
    	}
    	return _transactedSessionMap;
    }
    
    /*
     * Lazily creates the wait-for-reply context map.
     */
    public WaitForReplyContextMap getWaitForReplyContextMap() {
    	if (_waitForReplyContextMap == null) {
    	    _waitForReplyContextMap = new WaitForReplyContextMap();
    	}
    	return _waitForReplyContextMap;
    }
    
    /*
     * Serves a list of on-demand JMS consumers. 
     */
    public OnDemandConsumerList getOnDemandConsumerList() {
    	if (_onDemandConsumerList == null) {
    	    _onDemandConsumerList = new OnDemandConsumerList();
    	}
    	return _onDemandConsumerList;
    }

	/*
     * Registers the service completion listener once. 
     */
    public void setListener(ServiceCompletionJMSListener listener) throws ServerException {
    	 // The flag keeps the listener from being added to the shared ServiceCompletionImpl more
    	 // than once per invoke state. It is set only after addListener returns, so a throwing
    	 // registration leaves it false and a later call retries.
    	 if (!_listenerRegistered) {
             ServiceCompletionImpl.getInstance().addListener(listener);
             _listenerRegistered = true;
    	 }
    }
    
    public boolean isListenerRegistered() {
    	return _listenerRegistered;
    }
    
}
