package com.wm.app.b2b.server.dispatcher.trigger;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;

/**
 * Facade for use by services to query and modify
 * run time and persistent properties of subscription/triggers.
 * Available properties are based on trigger type.
 */
public final  class  TriggerFacade {

    private Trigger _trigger;

    private String _triggerName;
    
    /**
     * Construct an instance using the name of an existing trigger.  
     * @param triggerName   name of the trigger
     * @throws ServiceException if there is no such trigger.
     */
    public TriggerFacade(String triggerName) throws ServiceException {

        // check for missing trigger name
        if (triggerName == null || triggerName.length() < 1) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER, "", "triggerName");
        }
        TriggerManager tm = TriggerManager.getDefault();
        if (tm == null) {
            throw new ServiceException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.DISPATCHER_NOT_INITIALIZED, "");
        }
        _trigger = tm.getTrigger(triggerName);
        _triggerName = triggerName;

        // The name is stored before the lookup check, but a missing trigger still fails
        // construction.
        if (_trigger == null) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    	DispatchExceptionBundle.TRIGGER_NOT_FOUND, "", triggerName);
        }
    }

    /**
     * Construct an instance using an existing trigger instance.
     * @param trigger the trigger 
     * @throws ServiceException if the trigger is null.  
     */
    public TriggerFacade(Trigger trigger) throws ServiceException {
    	if (trigger == null){
            throw new ServiceException(DispatchExceptionBundle.class, 
                    	DispatchExceptionBundle.MISSING_REQUIRED_PARAMETER, "", "trigger");
    	}
    	_trigger = trigger;
    	// The facade's name is the trigger's full namespace name, which is the key used for lock
    	// checks and control lookups.
    	_triggerName = trigger.getNSName().getFullName();
    }

    public String getTriggerName() {
        return _triggerName;
    }

    /**
     * Return the trigger type as a localized value which can be displayed in the dispatcher UI.
     * @return the trigger type value
     */
    public String getTypeDisplayValue() {
        return _trigger.getTypeDisplayValue();
    }

    /**
    * Return a localized value to display in the dispatcher UI to identify the connection
    * to which the trigger is associated.
    * @return a string containing a display value for the connection alias 
    */
    public String getConnectionAliasDisplayValue() {
        return _trigger.getConnectionAliasDisplayValue();
    }

    /**
    * Return the user that the trigger executes services as.
    * @return the user 
    */
    public String getExecuteUser() {        
        return _trigger.getExecuteUser();
    }

    /**
     * Return the connection alias with which the trigger is associated.
     * @return the name of the connection alias
     */
    public String getConnectionAliasName() {
        return _trigger.getConnectionAliasName();
    }
    /**
     * Return the trigger's current run time status
     * @return a TriggerRunTimeStatus object.
     * @throws ServiceException in the event status cannot be retrieved.  
     */
    public TriggerRunTimeStatus getTriggerRunTimeStatus() throws ServiceException {
        return new TriggerRunTimeStatus();
    }

    /**
     * Provides specific run time status information for the trigger
     */

    public class TriggerRunTimeStatus {

        private int activeThreadCount = 0;
        private int volatileQueueCount = 0;
        private int persistedQueueCount = 0;
        private String processingState;
        private String retrievalState;
        /**
         * Stays "NA" for triggers that are neither UM nor DES.
         */
        private String runtimeState = "NA";

        private TriggerRunTimeStatus() throws ServiceException {
            boolean isProcessingSuspended = false;
            boolean isRetrievalSuspended = false;

            // UM and DES triggers take their counts and state from the trigger itself and report
            // no persisted queue; every other trigger must have both dispatcher controls, or the
            // status cannot be built.
            if (_trigger.isUMTrigger()) {
                if (_trigger.isUMConsumerStarted()) {
                    isRetrievalSuspended = _trigger.isUMTriggerRetrievalSuspended();
                    isProcessingSuspended = _trigger.isUMTriggerProcessingSuspended();
                    retrievalState = getRetrievalStateDisplayValue(isRetrievalSuspended, true);
                    processingState = getProcessingStateDisplayValue(isProcessingSuspended, true);
                } else {
                    // With the consumer not started, live suspension counts as false, so only the
                    // on-disk flag shapes the display value.
                    retrievalState = getRetrievalStateDisplayValue(false, false);
                    processingState = getProcessingStateDisplayValue(false, false);
                }
                activeThreadCount = _trigger.getUMTriggerActive();
                volatileQueueCount = _trigger.getUMTriggerQueueSize();
                persistedQueueCount = 0;
                runtimeState = _trigger.getUMTriggerState();
            } else if(_trigger.isDESTrigger()) {
                if (_trigger.isDESConsumerStarted()) {
                    isRetrievalSuspended = _trigger.isDESTriggerRetrievalSuspended();
                    isProcessingSuspended = _trigger.isDESTriggerProcessingSuspended();
                    retrievalState = getRetrievalStateDisplayValue(isRetrievalSuspended, true);
                    processingState = getProcessingStateDisplayValue(isProcessingSuspended, true);
                } else {
                    retrievalState = getRetrievalStateDisplayValue(false, false);
                    processingState = getProcessingStateDisplayValue(false, false);
                }
                activeThreadCount = _trigger.getDESTriggerActive();
                volatileQueueCount = _trigger.getDESTriggerQueueSize();
                persistedQueueCount = 0;
                runtimeState = _trigger.getDESTriggerState();
            } else {

                TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
                if (toc == null) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS, "", _triggerName);
                }

                TriggerInputControl tic = getTriggerInputControl(_triggerName);
                if (tic == null) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS, "", _triggerName);
                }

                // is retrieval suspended ?
                try {
                    isRetrievalSuspended = tic.isSuspended();
                } catch (ControlException cex) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                            "", new String[] {_triggerName, cex.toString()});
                }
                // obtain information from the output control object            
                try {
                    activeThreadCount = toc.getActive();
                    isProcessingSuspended = toc.isSuspended();
                } catch (ControlException cex) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                            "", new String[] {_triggerName, cex.toString()});
                }

                // get queue counts
                ProcessingState ps = _trigger.getProcessingState();
                try {
                    // Any failure while reading either store, including one of an unexpected type,
                    // is reported as a status error.
                    volatileQueueCount = getQueueCount(ps.getVolatileMessageStore());
                    persistedQueueCount = getQueueCount(ps.getMessageStore());
                } catch (Exception ex) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.UNABLE_TO_GET_TRIGGER_STATUS_EX,
                            "", new String[] {_triggerName, ex.toString()});
                }
                retrievalState = getRetrievalStateDisplayValue(isRetrievalSuspended, true);
                processingState = getProcessingStateDisplayValue(isProcessingSuspended, true);
            }

        }

        /**
         * Builds the retrieval display value from the live state and the persisted flag. A "-temp"
         * suffix means the live state differs from disk; "-disabled" means the consumer is not
         * connected. When not connected and not suspended, the persisted flag decides between
         * "suspended-disabled" and "active-disabled".
         */
        private String getRetrievalStateDisplayValue(boolean isRetrievalSuspended, boolean isConnected) {
            boolean isSuspendedOnDisk = _trigger.isRetrievalSuspended();
            String value;

            if (isConnected) {
                if (isRetrievalSuspended) {
                    value = (isSuspendedOnDisk) ? "suspended" : "suspended-temp";
                } else {
                    value = (!isSuspendedOnDisk) ? "active" : "active-temp";
                }
            } else {
                if (isRetrievalSuspended) {
                    value = (isSuspendedOnDisk) ? "suspended-disabled" : "suspended-disabled-temp";

                } else {
                    value = (isSuspendedOnDisk) ? "suspended-disabled" : "active-disabled";
                }
            }
            return value;
        }
        /**
         * Same scheme as retrieval, but when not connected the live flag is ignored and only the
         * persisted flag chooses the value.
         */
        private String getProcessingStateDisplayValue(boolean isProcessingSuspended, boolean isConnected) {
            boolean isSuspendedOnDisk = _trigger.isProcessingSuspended();
            String value;

            if (isConnected) {
                if (isProcessingSuspended) {
                    value = (isSuspendedOnDisk) ? "suspended" : "suspended-temp";
                } else {
                    value = (!isSuspendedOnDisk) ? "active" : "active-temp";
                }
            } else {
                value = (isSuspendedOnDisk) ? "suspended-disabled" : "active-disabled";
            }
            return value;
        }

        /**
        * Number of threads processing the trigger's subscriptions.  
        * @return the active thread count
        */
        public int getActiveThreadCount() {
            return activeThreadCount;
        }

        /**
        * The trigger's current processing state. 
        * @return the trigger's processing state.
        */
        public String getProcessingState() {
            return processingState;
        }
        /**
        * The trigger's current retrieval state. 
        * @return the trigger's retrieval state
        */
        public String getRetrievalState() {
            return retrievalState;
        }

        /**
        * The trigger's current run time state. 
        * @return the trigger's runtime state.
        */
        public String  getRuntimeState() {
            return runtimeState;
        }
    
        /**
        * Persisted queue count. 
        * @return the persisted queue count 
        */
        public int getPersistedQueueCount() {
            return persistedQueueCount;
        }

        /**
        * Volatile (in-memory) queue count. 
        * @return the volatile queue count
        */
        public int getVolatileQueueCount() {
            return volatileQueueCount;
        }
    }

    /**
    * Return a trigger's current processing suspension state.
    * @return true if processing is suspended, else false
    * @throws Exception in the event an unexpected error is thrown
    */
    public boolean isProcessingSuspendedTemp() throws Exception{
        // Throws if no output control exists, since a null result is not checked.
        TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
        return toc.isSuspended();
    }

    /**
    * Update a trigger's processing suspension state
    * @param suspendFlag set to true to suspend processing or false to resume processing
    * @param persistFlag set to false to modify the trigger's run-time state only. Set
    *        to true to modify both persistent and run time state
    * @throws ServiceException if the operation fails
    */
    public void setProcessingSuspended( boolean suspendFlag, boolean persistFlag )
        throws ServiceException {
        setProcessingSuspended(suspendFlag, persistFlag, false);
    }

    /**
    * Update a trigger's processing suspension state
    * @param suspendFlag set to true to suspend processing or false to resume processing
    * @param persistFlag set to false to modify the trigger's run-time state only. Set to true to modify both
    * persistent and run time state 
    * @param force set to true if you want to execute the operation on a locked trigger 
    * @throws ServiceException if the operation fails
    */
    public void setProcessingSuspended( boolean suspendFlag, boolean persistFlag, boolean force )
        throws ServiceException {

        // A locked trigger can be changed only with force; the two-argument overload never forces.
        if (force == false && isNodeLocked() == true) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    		DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);
        }

        if(_trigger.isUMTrigger()) {
            if (suspendFlag) {
                _trigger.suspendUMTriggerProcessing();
            } else {
                _trigger.resumeUMTriggerProcessing();
            }
        } else if (_trigger.isDESTrigger()) {
            if (suspendFlag) {
                _trigger.suspendDESTriggerProcessing();
            } else {
                _trigger.resumeDESTriggerProcessing();
            }     
        } else {

            int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();
            TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
            if (toc == null) {
                if (suspendFlag) {
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_SUSPEND, "",
                            new String[] {"processing", _triggerName});
                } else {
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_RESUME, "",
                            new String[] {"processing", _triggerName});
                }

            }
            try {
                if (suspendFlag) {
                    toc.suspend();
                } else {
                    // After resuming, throttle the output control down by the gap between the
                    // dispatcher's max and 100; e.g. a max of 75 steps down by 25, and a max of
                    // 100 or more does no step.
                    toc.resume();
                    if (outputThrottle < 100) {
                        try {
                            toc.stepDown(100 - outputThrottle);
                        } catch (Exception ex) {
                            throw new ServiceException(ex);
                        }
                    }
                }
            } catch (ControlException cex) {
                if (suspendFlag) {
                    String[] args = new String[] {"processing", _triggerName, cex.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", args);
                } else {
                    String[] args = new String[] {"processing", _triggerName, cex.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                            	DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "", args);
                }
            }
        }
        
        if (persistFlag) {
            // persist first, then update the in-memory state
            try {
                // The on-disk flag is written before the in-memory flag, so a failed persist
                // leaves the in-memory state unchanged and the display values still agree with
                // disk.
                _trigger.persistProcessingSuspended(suspendFlag);
                _trigger.setProcessingSuspended(suspendFlag);

            } catch (Exception ex) {
                throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "", 
                            new String[] {_triggerName, ex.toString()});
            }
        }
    }

    /**
    * Return a trigger's current retrieval suspension state.
    * @return true if retrieval is suspended, else false
    * @throws Exception in the event an unexpected error is thrown
    */
    public boolean isRetrievalSuspendedTemp() throws Exception{
        // Throws if no input control exists, since a null result is not checked.
        TriggerInputControl tic = getTriggerInputControl(_triggerName);
        return tic.isSuspended();
    }

    /**
    * Update a trigger's retrieval suspension state
    * @param suspendFlag set to true to suspend document retrieval or false to resume it 
    * @param persistFlag set to false to modify the trigger's run-time state only. Set to true to modify both
    * persistent and run time state 
    * @throws ServiceException if the operation fails
    */
    public void setRetrievalSuspended( boolean suspendFlag, boolean persistFlag )
        throws ServiceException {
        setRetrievalSuspended(suspendFlag, persistFlag, false);
    }

    /**
    * Update a trigger's retrieval suspension state 
    * @param suspendFlag set to true to suspend document retrieval or false to resume it
    * @param persistFlag set to false to modify the trigger's run-time state only. Set to true to modify both
    * persistent and run time state 
    * @param force set to true if you want to execute the operation on a locked trigger 
    * @throws ServiceException if the operation fails
    */
    public void setRetrievalSuspended( boolean suspendFlag, boolean persistFlag, boolean force )
        throws ServiceException {

        // Same lock rule as for processing.
        if (force == false && isNodeLocked() == true) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    		DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);
        }

        if(_trigger.isUMTrigger()) {
            try {
                if (suspendFlag) {
                    _trigger.suspendUMTriggerRetrieval();
                } else {
                    _trigger.resumeUMTriggerRetrieval();
                }     
            } catch(MessagingSubsystemException e) {
                if (suspendFlag) {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", args);
                } else {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "", args);
                }
            }
        } else if (_trigger.isDESTrigger()) {
            try {
                if (suspendFlag) {
                    _trigger.suspendDESTriggerRetrieval();
                } else {
                    _trigger.resumeDESTriggerRetrieval();
                }     
            } catch(MessagingSubsystemException e) {
                if (suspendFlag) {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", args);
                } else {
                    String[] args = new String[] {"retrieval", _triggerName, e.toString()};
                    throw new ServiceException(DispatchExceptionBundle.class,
                        	DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "", args);
                }
            }                    
        } else {
             
            // Local triggers have no input control to change here; only the persisted flag below
            // is updated for them.
            if (!_trigger.isLocalTrigger()) {
                int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();
                TriggerInputControl tic = getTriggerInputControl(_triggerName);
                if (tic == null) {
                    if (suspendFlag) {
                        throw new ServiceException(DispatchExceptionBundle.class, 
                            	DispatchExceptionBundle.UNABLE_TO_SUSPEND, "", 
                                new String[] {"retrieval", _triggerName});
                    } else {
                        throw new ServiceException(DispatchExceptionBundle.class, 
                            	DispatchExceptionBundle.UNABLE_TO_RESUME, "",
                                new String[] {"retrieval", _triggerName});
                    }

                }
                // get in touch with broker
                BrokerTransportFactory btf = 
					(BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
                String brokerClientId = btf.resolveTriggerName(NSName.create(getTriggerName()));
                BrokerTransport brokerTransport = (BrokerTransport)btf.getTransport(brokerClientId);
                BrokerClient bClient = brokerTransport.getBrokerClient();
                try {
                    if (suspendFlag) {
                        // A missing broker client fails only a suspend; a resume goes ahead
                        // without one.
                        if (bClient == null) {
                    		String[] args = new String[] {"retrieval", _triggerName, 
                        	DispatchExceptionBundle.BROKER_NOT_REACHABLE}; 
                            throw new ServiceException(DispatchExceptionBundle.class,
                            		DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", args);
                        }
                        // Retrieval is suspended on the input control before outstanding gets are
                        // cancelled, so no new get is issued between the cancel and the suspend.
                        tic.suspend();
                        // cancel any outstanding get events on the broker client
                        synchronized(bClient) {
                            try {
                                bClient.cancelGetEvents();
                            } catch ( BrokerException e) {
                                // ignored
                            } 
                        }
                        // The transport flag is set only after the input control is suspended; on
                        // resume the order is reversed, with the flag cleared before the input
                        // control resumes.
                        brokerTransport.setGet_events_suspended(true);
                    } else {
                        brokerTransport.setGet_events_suspended(false);
                        tic.resume();
                        // Same throttle rule as for output: an input max of 60 steps the input
                        // control down by 40 after it resumes.
                        if (inputThrottle < 100) {
                        try {
                                tic.stepDown(100 - inputThrottle);
                            } catch (Exception ex) {
                                throw new ServiceException(ex);
                            }
                        }
                    }
                } catch (ControlException cex) {
                    if (suspendFlag) {
                        String[] args = new String[] {"retrieval", _triggerName, cex.toString()};
                        throw new ServiceException(DispatchExceptionBundle.class,
                            	DispatchExceptionBundle.UNABLE_TO_SUSPEND_EX, "", args);
                    } else {
                        String[] args = new String[] {"retrieval", _triggerName, cex.toString()};
                        throw new ServiceException(DispatchExceptionBundle.class,
                            	DispatchExceptionBundle.UNABLE_TO_RESUME_EX, "", args);
                    }
                }
            }
        }
        
        if (persistFlag) {
            // persist first, then update the in-memory state
            try {
                // Local triggers skip the on-disk write and update only the in-memory retrieval
                // flag.
                if (!_trigger.isLocalTrigger()) {
                    _trigger.persistRetrievalSuspended(suspendFlag);
                }
                _trigger.setRetrievalSuspended(suspendFlag);

            } catch (Exception ex) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                        	new String[] {_triggerName, ex.toString()});
            }
        }
    }

    /**
     * Return true if the trigger is locked.
     */
     public boolean isNodeLocked() {
     			return NSLockManager.isLocked(_triggerName);
     }

     /**
      * Returns an object containing the trigger's throttle settings.
     * @return the throttle settings
     */     
    public TriggerThrottleValues getTriggerThrottleValues() { 
        return new TriggerThrottleValues();
    }
    /**
     * Specific run time throttle information for the trigger.  Note that these run time throttle
     * settings are not the same values that are persisted to disk.
     */
    public class TriggerThrottleValues {

        int maxDocsPrefetchThrottle;
        int minDocsPrefetchThrottle;
        int maxConcurrentThreadsThrottle;

        private TriggerThrottleValues() {
            // initialize to persisted settings
            maxDocsPrefetchThrottle = _trigger.getMaxDocsPrefetch();
            minDocsPrefetchThrottle = _trigger.getMinDocsPrefetch();
            maxConcurrentThreadsThrottle = _trigger.getMaxConcurrentThreads();
            // obtain our throttle values if there is an applicable event or input queue
            try {
                TriggerInputControl tic = getTriggerInputControl(_triggerName);
                TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
                maxDocsPrefetchThrottle = tic.getMax();
                minDocsPrefetchThrottle = tic.getMin();
                maxConcurrentThreadsThrottle  = toc.getMax();
            } catch (Exception e) {
            }
        }
        /** 
         * Return the current maximum concurrent threads throttle setting
         * @return the throttle setting value
         */
        public int getMaxConcurrentThreadsThrottle() {
            return maxConcurrentThreadsThrottle;
        }
        /** 
         * Return the current maximum input queue size throttle setting.  
         * @return the throttle setting value
         */
        public int getMaxDocsPrefetchThrottle() {
            return maxDocsPrefetchThrottle;
        }
        /** 
         * Return the current minimum input queue size throttle setting.
         * @return the throttle setting value
         */
        public int getMinDocsPrefetchThrottle() {
            return minDocsPrefetchThrottle;
        }
    }
    /**
    * Return whether the trigger is a broker local trigger.
    * @return true if the trigger is a broker local trigger, else false
    */
    public boolean isBrokerLocalTrigger() {
        return _trigger.isBrokerLocalTrigger();
    }
    /**
    * Return whether the trigger is a UM trigger.
    * @return isUMTrigger true if the trigger is a UM trigger, else false
    */
    public boolean isUMTrigger() {
        return _trigger.isUMTrigger(); 
    }
    /**
    * Return a boolean indicating whether or not the trigger applies to a local trigger/alias pair.
    * @return functional indicator (true/false)
    */
    public boolean isLocalTrigger() {
        return _trigger.isLocalTrigger();
    }
    /**
    * Return a boolean indicating whether or not the trigger is a broker trigger.
    * @return functional indicator (true/false)
    */
    public boolean isBrokerTrigger() {
        return _trigger.isBrokerTrigger();
    }
    /**
     * Return the number of documents currently in the persisted or volatile queues.
     * @param store the IMessageStore or SimpleQueue storage object
     * @return the queue count 
     * @throws TSException in the event an error is thrown
     */
    private int getQueueCount(Object store) throws TSException, PersistenceException {
        // A null store counts as empty; anything that is not an IMessageStore is assumed to be a
        // SimpleQueue.
        int count = 0;

        if (store != null) {
            if(store instanceof IMessageStore){
                count = ((IMessageStore)store).getMsgStoreSize();
            }
            else{
                count = ((SimpleQueue)store).size();
            }
        }
        return count;
    }
    /**
    * Updates a set of parameters specific to a trigger's configured processing mode in the event 
    * a settings change is needed.  Since this method also changes the persisted processing mode,
    * the operation will fail if the alias is enabled.  
    * @param isConcurrent true if the trigger should allow concurrent processing
    * @param maxExecutionThreads the total number of allocated threads 
    * @throws ServiceException in the event the persistent change or in-memory change cannot occur
    */
    public void setProcessingModeProperties(boolean isConcurrent, int maxExecutionThreads) throws ServiceException{
        
       ConnectionAlias alias = _trigger.getConnectionAlias();
       // A trigger with no alias skips this check and is always updated.
       if (alias != null) {
           // watch out! if the alias is enabled we should fail 
           if (alias.isEnabled()) {
               throw new ServiceException("TriggerFacade can only update the trigger's processing mode when the trigger's connection alias is disabled."); 
           }
       }
       try {
            // The new mode is persisted before the in-memory fields are changed, so a persist
            // failure leaves the runtime untouched.
            _trigger.persistProcessingMode(String.valueOf(isConcurrent),  String.valueOf(maxExecutionThreads));
        } catch (Exception ex) {
            throw new ServiceException(DispatchExceptionBundle.class,
                    DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                    new String[] {_triggerName, ex.toString()});
        }
       _trigger.setMaxConcurrentThreads(maxExecutionThreads);
       _trigger.setConcurrent(isConcurrent);
       
       TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
       if (toc != null) {
           // If the suspension state cannot be read, the control is treated as suspended and is
           // not reset.
           boolean isSuspended = true;
           try{
        	   isSuspended = toc.isSuspended();
           } catch (ControlException ce){
        	   ce.printStackTrace();
           }
           // A running output control is reset so the new thread count takes effect, then
           // throttled again, since the reset ends any earlier step-down.
           if (isSuspended == false) {
               try {
                    toc.reset();
                } catch (Exception ex) {
                   throw new ServiceException(ex);
               }
               int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();
               if (outputThrottle < 100) {
                   try {
                        toc.stepDown(100 - outputThrottle);
                    } catch (Exception ex) {
                       throw new ServiceException(ex);
                   }
               }
           }
       }
    }
    /**
     * Updates the trigger's runtime properties which can also be updated using the Trigger Detail panel in the
     * Dispatcher UI.  
     * @param queueCapacity the maximum number of documents that the trigger will attempt to pre-fetch from the
     *        broker.
     * @param queueRefillLevel the number of documents for trigger to attempt to pre-fetch from the broker when the input queue 
     *        has been depleted.
     * @param maxExecutionThreads the maximum number of threads (at least 1 and no more than queueCapacity) 
     * 
     * @throws ServiceException in the event the persistent change or in-memory change cannot occur
     */

    public void setRunTimeProperties(String queueCapacity, String queueRefillLevel, String maxExecutionThreads)
        throws ServiceException {

        // validate changes to make sure they are in agreement 

        // cannot change trigger configuration while it is locked
        if (isNodeLocked()) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.TRIGGER_IS_LOCKED, "", _triggerName);
        }
        // All three values are resolved and checked together before anything is written: threads
        // at least 1, capacity at least 1, refill at least 0, and neither threads nor refill above
        // capacity. A blank argument falls back to the current setting, so e.g. a capacity of 5
        // with stored threads of 10 is rejected.
        try {
            int queueCapacityInt;
            if (queueCapacity != null && queueCapacity.length() > 0) {
                queueCapacityInt = Integer.parseInt(queueCapacity);
            } else {
                // unspecified use existing
                queueCapacityInt = _trigger.getMaxDocsPrefetch();
            }
            int queueRefillLevelInt;
            if (queueRefillLevel != null && queueRefillLevel.length() > 0) {
                queueRefillLevelInt = Integer.parseInt(queueRefillLevel);
            } else {
                // unspecified use existing
                queueRefillLevelInt = _trigger.getMinDocsPrefetch();
            }
            int maxExecutionThreadsInt;
            if (maxExecutionThreads != null && maxExecutionThreads.length() > 0) {
                maxExecutionThreadsInt = Integer.parseInt(maxExecutionThreads);
            } else {
                // unspecified use existing
                maxExecutionThreadsInt = _trigger.getMaxConcurrentThreads();
            }
            // The argument names in these messages are the local int names, not the caller's
            // parameter names.
            if (maxExecutionThreadsInt < 1) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "", "maxExecutionThreadsInt");
            }
            if (queueCapacityInt < 1) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "", "queueCapacityInt");
            }
            if (queueRefillLevelInt < 0) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.NUMBER_MUST_BE_POSITIVE, "", "queueRefillLevelInt");
            }
            if (maxExecutionThreadsInt > queueCapacityInt) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.EXTHREADS_CANT_EXCEED_CAP, "");
            }

            if (queueRefillLevelInt > queueCapacityInt) {
                throw new ServiceException(DispatchExceptionBundle.class, 
                        	DispatchExceptionBundle.REFILL_CANT_EXCEED_CAP, "");
            }
        } catch (NumberFormatException nfex) {
            throw new ServiceException(nfex);
        }
            
        try {
            // The raw strings are persisted, blank ones included, and each in-memory setter below
            // runs only for a non-blank argument.
            _trigger.persistRunTimeProperties(queueCapacity, queueRefillLevel, maxExecutionThreads);
        } catch (Exception ex) {
            throw new ServiceException(DispatchExceptionBundle.class, 
                    DispatchExceptionBundle.UNABLE_TO_PERSIST_CHANGE, "",
                    new String[] {_triggerName, ex.toString()});
        }
        boolean retrievalChangeFlag  = false;
        boolean processingChangeFlag = false;
        if(queueCapacity != null && queueCapacity.length() > 0) {
            _trigger.setMaxDocsPrefetch(Integer.parseInt(queueCapacity));
            retrievalChangeFlag = true;

        }
        if(queueRefillLevel != null && queueRefillLevel.length() > 0) {
            _trigger.setMinDocsPrefetch(Integer.parseInt(queueRefillLevel));
            retrievalChangeFlag = true;
        }
        if(maxExecutionThreads != null && maxExecutionThreads.length() > 0) {
            _trigger.setMaxConcurrentThreads(Integer.parseInt(maxExecutionThreads));
            processingChangeFlag = true;
        }

        // Only controls whose settings changed are reset and re-throttled, and only while they are
        // not suspended.
        if (retrievalChangeFlag) {
            TriggerInputControl tic = getTriggerInputControl(_triggerName);
            if (tic != null) {
                boolean isSuspended = true;
                try{
                	isSuspended = tic.isSuspended();
                } catch (ControlException ce){
                	ce.printStackTrace();
                }
                if (isSuspended == false) {
                    // Unlike the output reset, an exception from this reset is not wrapped here
                    // and goes straight to the caller.
                    tic.reset();
                    int inputThrottle = InboundBrokerDocStrategy.getInstance().getMax();
                    if (inputThrottle < 100) {
                        try {
                            tic.stepDown(100 - inputThrottle);
                        } catch (Exception ex) {
                            throw new ServiceException(ex);
                        }
                    }
                }
            }
        }
        if (processingChangeFlag) {
            TriggerOutputControl toc = getTriggerOutputControl(_triggerName);
            if (toc != null) {
                boolean isSuspended = true;
                try	{
                	isSuspended = toc.isSuspended();
                } catch (ControlException ce){
                	ce.printStackTrace();
                }
                if (isSuspended == false) {
                    try {
                        toc.reset();
                    } catch (Exception ex) {
                        throw new ServiceException(ex);
                    }
                    int outputThrottle = TriggerDispatcherStrategy.getInstance().getMax();
                    if (outputThrottle < 100) {
                        try {
                            toc.stepDown(100 - outputThrottle);
                        } catch (Exception ex) {
                            throw new ServiceException(ex);
                        }
                    }
                }
            }
        }
    }

    /**
    * Utility to obtain a dispatcher trigger's output control object.
    * @param triggerName the name of the trigger from which to get its control object.
    * @return the output control object or null if one could not be found.
    * @throws ServiceException if an unexpected exception is thrown
    */
    private TriggerOutputControl getTriggerOutputControl(String triggerName) throws ServiceException {
        TriggerOutputControl toc = null;

        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
        // Returns null when the strategy instance or the named control is absent; only a lookup
        // failure raises.
        if (tds != null) {
            try {
                toc = (TriggerOutputControl)tds.find(triggerName);
            } catch (ControlException ce) {
                throw new ServiceException(ce);
            }
        } 

        return toc;            
    }
    /**
    * Utility to obtain a dispatcher trigger's input control object.
    * @param triggerName the name of the trigger from which to get its control object.
    * @return the input control object or null if one could not be found.
    * @throws ServiceException if an unexpected exception is thrown
    */

    private TriggerInputControl getTriggerInputControl(String triggerName) throws ServiceException {
        TriggerInputControl tic = null;
        InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
        if (ibds != null) {
            try {
                tic = (TriggerInputControl) ibds.find(triggerName);
            } catch(ControlException ce) {
                throw new ServiceException(ce);
            }
        }
        return tic;
    }    
    
    /** 
    * Return the exception object which represents the trigger's last error. 
    * Only UM triggers whose consumer is not started, DES triggers and broker local triggers
    * report their error; otherwise null is returned.
    */
    public Throwable getLastError(){
        Throwable t = _trigger.getLastError();
        if (t == null) { 
            return null;
        }
        // A stored error is returned only for a UM trigger whose consumer has not started, a DES
        // trigger, or a broker-local trigger; other triggers report null.
        if ((_trigger.isUMTrigger() && !_trigger.isUMConsumerStarted()) ||
            _trigger.isDESTrigger() ||
            _trigger.isBrokerLocalTrigger()){
            return t; 
        }
        return null;

    }

    /** 
    * Return the trigger error type. 
    * This value qualifies the trigger's current connection state
    */
    public Trigger.ErrorType getErrorType(){
        return _trigger.getErrorType();

    }
    /**
     * Return the max number of documents that the input queue will prefetch and queue up from the broker for a given
     * trigger.
     * @return the setting value
     */
    public int getMaxDocsPrefetch() {
        return _trigger.getMaxDocsPrefetch();
    }

    /**
     * Return the minimum number of documents that the input queue will maintain for a given trigger. 
     * @return the setting value
     */
    public int getMinDocsPrefetch(){
        return _trigger.getMinDocsPrefetch();
    }

    /**
     * Return the NSName of the trigger's resolver service.
     * @return the name of the Resolver Service
     */
    public NSName getResolverServiceName() {
        return _trigger.getResolverServiceName();
    }

    /**
     * The set of subscriptions for a given trigger.
     * @return the set of subscriptions in string format
     */
    public String[] getDocumentNames() {
        return _trigger.getDocumentNames();
    }

    /**
     * The set of conditions for the given trigger.
     * @return the set of conditions
     */
    public ICondition[] getConditions() {
        return _trigger.getConditions();
    }

    /**
     * Return the trigger status 
     * @return a string which expresses the status
     */
    public String getUMTriggerState(){
       return _trigger.getUMTriggerState();
    }

    /**
     * Return the trigger state 
     * @return a string which expresses the status
     */
    public String getMessagingTriggerSate(){
       return _trigger.getMessagingTriggerSate();
    }

    /**
     * Return the maximum number of threads that will service documents
     * @return the maximum number of threads
     */
    public int getMaxConcurrentThreads() {
        return _trigger.getMaxConcurrentThreads();
    }

     /**
      * Indicate if the trigger is serial suspend on error 
      * @return the boolean suspend on error indicator 
      */
    public boolean isSerialSuspendOnError() {
        return _trigger.getSerialSuspendOnError();
    }

     /**
      * Indicate if the trigger is concurrent.
      * @return true if functioning in concurrent mode otherwise false
     */
    public boolean isConcurrent() {
        return _trigger.allowsConcurrent();
    }

     /**
      * Indicate if the trigger is enabled to consume documents.
      * @return the boolean execute enabled indicator 
     */
    public boolean isExecuteEnabled() {
        return _trigger.getExecuteEnabled();
    }

    /**
     * Return the trigger's transport acknowledgement size
     * @return the acknowledgement size
     */
    public int getTransportAckSize() {
        return _trigger.getTransportAckSize();
    }

    /**
     * Return the NSName of the trigger's resource monitoring service, or null if none is defined.
     * @return the NSName of the resource monitoring service or null
     */
    public NSName getResourceMonitoringSvcName() {
        return _trigger.getResourceMonitoringSvcName();
    }

    /**
     * Return the integer representation of the redelivery failure action
     * @return the redelivery failure action
     */
    public int getRedeliveryFailureAction() {
        return _trigger.getRedeliveryFailureAction();
    }

    /**
     * Return the maximum number of delivery attempts for the document.
     * @return the maximum number of delivery attempts 
     */
    public int getMaxDeliveryAttempts() {
        return _trigger.getMaxDeliveryAttempts();
    }

    /**
     * Return the trigger's join timeout
     * @return the timeout value
     */
    public long getJoinTimeout() {
        return _trigger.getJoinTimeout();
    }

    /**
    * Return the NSName of the resume task service; this is the trigger's resource monitoring service.
    * @return the name of the service.
    */
    public NSName getResumeTaskSvcName() {
        // Returns the same name as getResourceMonitoringSvcName.
        return _trigger.getResourceMonitoringSvcName();
    }

    /**
     * Return all persisted subscription/additional principals
     * Sample subscription/user list:
     * "dest1:users1,users2,users3;dest2:users4,user5,users6"
     * @return the string array of additional principals
     */
    public String[] getAdditionalPrincipals() {
        return _trigger.getAdditionalPrincipals();
    }

    /**
     * Return length of time to delay before redelivering a failed document 
     * @return the redelivery delay
     */
    public long getRedeliveryDelay() {
        return _trigger.getRedeliveryDelay();
    }

    /**
     * Return indicator for in-doubt detection
     * @return true if in-doubt detection is enabled, otherwise false
     */
    public boolean isInDoubtDetection() {
        return _trigger.getInDoubtDetection();

    }

    /**
     * Return indicator for resolving with history
     * @return true if resolution uses history, otherwise false
     */
    public boolean isResolveWithHistory() {
        return _trigger.getResolveWithHistory();
    }

    /**
    * Return length of time to maintain the trigger service resolution history
    * @return the TTL value
    */
    public long getResolutionHistoryTTL() {
        return _trigger.getResolutionHistoryTTL();
    }

    /**
     * Indicate if priority processing is enabled for the trigger
     * @return true if priority processing is enabled, otherwise false
     */
    public boolean isPriorityEnabled() {
        return _trigger.getPriorityProcessingInd();
    }

    /**
     * Return the main trigger statistic tracker
     * @return the trigger stat tracker
    */
    public TriggerStatTracker getTriggerStats(){
        return _trigger.getTriggerStats();    
    }
}
