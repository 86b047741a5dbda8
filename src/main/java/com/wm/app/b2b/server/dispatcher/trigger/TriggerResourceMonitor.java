package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * TriggerResourceMonitor is a singleton that manages triggers
 * that are waiting for an external resource to become available. 
 */
public class TriggerResourceMonitor {
	private static TriggerResourceMonitor _instance;

    // HashMap used to maintain the triggers that are waiting for
    // external resources to become available.
    // Map Key = String - resource monitoring service name associated with the trigger
    // Map Value = TriggerQueue - queue of triggers associated with the service
	private HashMap<String, TriggerQueue> _resumeTasks;

	private CronJob _monitorTask = null;
    
	// constants
    // System line separator
    private static final String LS = System.getProperty("line.separator");
	
	// system task name
	private static final String MONITOR_TASK_NAME = "Trigger Resource Monitor";
	
    // system property to specify the polling interval (in seconds)
    private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.trigger.monitoringInterval";
    
    // property default value (in seconds)
    private static final int MONITORING_INTERVAL_DEFAULT = 60;
    
	/**
	 * Constructor.
	 */
	private TriggerResourceMonitor() {
		_resumeTasks = new HashMap<String, TriggerQueue>();
	}

	/**
	 * Returns an instance of TriggerResourceMonitor.
	 * 
	 * @return 	an instance of TriggerResourceMonitor
	 */
	public static synchronized TriggerResourceMonitor getInstance() {
		if (_instance == null) {
			_instance = new TriggerResourceMonitor();
		}
		return _instance;
	}
	
	/**
	 * Indicates if the TriggerResourceMonitor has been initialized.
	 * 
	 * @return	true if TriggerResourceMonitor has been initialized, 
	 * 			false otherwise
	 */
	public static boolean isInitialized() {
		return (_instance == null) ? false : true;
	}
	
	/**
	 * Returns the number of service names in the monitoring queue.
	 * 
	 * @return	number of service names in the HashMap
	 */
	public int size() {
		return _resumeTasks.size();
	}
	
	/**
	 * Adds a trigger to the HashMap. If the trigger is already in 
	 * the HashMap, it is not added. 
	 * 
	 * @param trigger	Trigger to add
     * @throws IllegalArgumentException	if the trigger value is null
     *                                  if the trigger's resource monitoring 
     *                                  service name value is null
	 */
	public void addTrigger (Trigger trigger) throws IllegalArgumentException { 		
		if (trigger == null || trigger.getResourceMonitoringSvcName() == null) {
			// trigger mandatory; resource monitoring service mandatory
			throw new IllegalArgumentException();
		}

		// the resource monitoring service name is the key
		String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
		
		// note: the data structure updates and system task control are
		// grouped together.  The trigger resource monitor is only
		// running with there are monitors to be tracked. There is no opportunity for
		// an monitor to be waiting in the queue but the task to not be running.
		// Synchronize to ensure this ordering is upheld.
		synchronized (_resumeTasks) {
			// A trigger already queued under this service is kept once, because TriggerQueue keys
			// entries by the trigger's full name.
			if (_resumeTasks.containsKey(serviceName)) {
				// retrieve trigger queue
				TriggerQueue queue = _resumeTasks.get(serviceName);
				
				// add trigger to queue
				queue.add(trigger);
			}
			else {
				// create new trigger queue and add the new trigger
				TriggerQueue queue = new TriggerQueue(trigger);
				
				// add trigger to HashMap
				_resumeTasks.put(serviceName, queue);
			}
	
			// schedule monitoring task
			if (!isTaskRunning()) {
				scheduleNewTask();
			}
		}
	}
	
    /**
     * Removes the specified trigger from the HashMap.  If the trigger is in the
     * resume queue, it is removed.
     * 
     * @param triggerName   trigger's qualified name
     */
	public void removeTrigger (String triggerName) {
	    if (triggerName == null || triggerName.length() < 1) {
            return;
        }
	    
	    // note: the data structure updates and system task control are
        // grouped together.  The trigger resource monitor is only
        // running with there are monitors to be tracked. There is no opportunity for
        // an monitor to be waiting in the queue but the task to not be running.
        // Synchronize to ensure this ordering is upheld.
        synchronized (_resumeTasks) {
            // get all the resumeTask names
            String serviceNames[] = getServiceNames();
            // getServiceNames returns null rather than an empty array when nothing is monitored.
            if (serviceNames != null) {
                // iterate through all resumeTasks qualified service names
                // searching for the trigger to remove
                for (int i=0; i < serviceNames.length; i++) {
                    TriggerQueue queue = _resumeTasks.get(serviceNames[i]);

                    // A trigger name is expected under at most one service, so the search stops at
                    // the first queue that held it.
                    if (queue.remove(triggerName)) {
                        // remove HashMap entry if last waiting trigger was removed
                        if (queue.size() <  1) {
                            // An empty queue is dropped so that size() counts only services with
                            // waiting triggers, and so the task can be cancelled once the map is
                            // empty.
                            _resumeTasks.remove(serviceNames[i]);

                            // cancel task if there are no triggers waiting for any service
                            if (_resumeTasks.isEmpty()){
                                cancelTask();
                            }       
                        }
                        
                        // no more iterations necessary
                        break;
                    }
                }
            }
        }
	}
	
    /**
     * Checks the Scheduler to see if the TriggerResourceMonitor cron job
     * is running. If it is running, this method returns true; otherwise
     * this method returns false.
     * 
     * @return true if the TriggerResourceMonitor cron job is running;
     *         false otherwise
     */
    private boolean isTaskRunning() {
        boolean taskRunning = false;
        
        // check scheduler task list
        CronJob cronJobs[] = Scheduler.getTaskList();
        if (cronJobs != null) {
            for (int i=0; i < cronJobs.length; i++) {
                // The task is found by name alone, so any scheduler job named MONITOR_TASK_NAME
                // counts as this monitor running.
                if (cronJobs[i].getName().equals(MONITOR_TASK_NAME)) {
                    taskRunning = true;
                    break;
                }
            }
        }
        
        return taskRunning;
    }

	/**
	 * This method schedules the TriggerResourceMonitor task to execute at the 
	 * specified interval.
	 * 
	 */
	private void scheduleNewTask() {        
        // get polling interval
        if (_monitorTask == null || _monitorTask.isCancelled()) {
            // The property is read in seconds and converted to milliseconds, so the default of 60
            // gives an interval of 60000 ms; the first run is one full interval from now, not
            // immediately.
            long interval = 
                Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY)*1000;
 
            long when = System.currentTimeMillis() + interval;
            // A new job is built only when none exists or the old one was cancelled; otherwise the
            // existing job object is handed to the scheduler again.
            _monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
        }
		
		// schedule monitoring task
		Scheduler.scheduleTask(_monitorTask);

		JournalLogger.logDebug(110, 98);
	}
	
	/**
	 * This method cancels the TriggerResourceMonitor task if it is running
	 * and there are no triggers waiting for a resource to become available.
	 * 
	 */
	private void cancelTask() {
		// cancel task;
		if (_monitorTask != null) {
			Scheduler.cancelTask(_monitorTask);
		}
		
        // Cleared even when no job existed, so the next scheduleNewTask always builds a fresh
        // CronJob.
        _monitorTask = null;
		JournalLogger.logDebug(111, 98);
	}
	
	/**
	 * This method retrieves all the qualified service names for trigger's
	 * with pending resume tasks.
	 * @return       qualified service names
	 */
	private String[] getServiceNames() {
    	// note: there may be threads iterating through this HashMap.  We do not
        // want to lock the HashMap entries because we need to
        // request a monitor for each of the services separately.
	    // Just make it faster to call this getServiceName API while 
	    // adding/removing monitoring trigger.
        // So lock the top level for most consistent data.
        synchronized (_resumeTasks) {
            // Returns null for an empty map; every caller tests for null before iterating.
            if (_resumeTasks == null || _resumeTasks.isEmpty()) {
                return null;
            }
            
            Set<String> set = _resumeTasks.keySet();

            // copy the keys into an array
            String serviceNames[] = new String[set.size()];
            // Copying the keys lets callers iterate while other threads add or remove services;
            // the array can therefore name a service that has since been removed.
            set.toArray(serviceNames);
            
            return serviceNames;
        }
	}

   /**
     * This method retrieves all the qualified trigger names for the
     * specified service name.  If no triggers are found for this service, 
     * null is returned.
     * 
     * @param service        qualified service name
     * @return               qualified trigger names
     */
    private String[] getTriggerNames(String service) 
    {
        // note: there may be threads iterating through this HashMap.  We do not
        // want to lock the HashMap entries because we need to
        // request a monitor for each of the services separately.
        // Just make it faster to call this getTriggerName API while
        // adding/removing monitoring trigger.
        // So lock the top level for most consistent data.
        synchronized(_resumeTasks) {
            if (service == null || service.length() < 1) {
                return null;
            }

            String triggerNames[] = null;
            // Null is returned when the service has no queue, for example when it was resumed
            // between getServiceNames and this call.
            TriggerQueue queue = _resumeTasks.get(service);

            if (queue != null) {
                Trigger[] triggers = queue.getAll();
                triggerNames = new String[triggers.length];

                for (int i=0; i < triggers.length; i++) {
                    triggerNames[i] = triggers[i].getNSName().getFullName();
                }

            }

            return triggerNames;
        }
    }

    /**
     * Builds a string representation of the monitored services and their
     * waiting triggers.
     * 
     * @return information about the monitor
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        // isTaskRunning is read before the lock is taken, so it can disagree with the service list
        // that follows.
        sb.append(MONITOR_TASK_NAME + " system task is running: " + isTaskRunning());

        // iterate through hashmap key/value pairs
        synchronized (_resumeTasks) {
            String[] serviceNames = getServiceNames();
            if (serviceNames != null) {
                for (int i=0; i < serviceNames.length; i++) {
                    sb.append(LS + "Monitoring service: " + serviceNames[i]);

                    // append all triggerNames for given service
                    TriggerQueue queue = _resumeTasks.get(serviceNames[i]);
                    // Safe without a null check only because the lock is held from getServiceNames
                    // through this lookup.
                    Trigger[] triggers = queue.getAll();
                    for (int j=0; j < triggers.length; j++) {
                        sb.append(LS + "  Trigger: " + triggers[j].getNSName().getFullName());
                    }
                }
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Returns the monitored services and their waiting triggers as IData.
     * 
     * @return the monitoring information
     */
    public IData toIData() {
        IData out = IDataFactory.create();
        IDataCursor ic = out.getCursor();

        IDataUtil.put( ic, "isSystemTaskRunning", String.valueOf(isTaskRunning()));
        
        String[] services = getServiceNames();
        if (services != null) {
            IData[] resourceMonitoring = new IData[services.length];
                    
            for (int i=0; i<services.length; i++) {
                resourceMonitoring[i] = IDataFactory.create();
                ic = resourceMonitoring[i].getCursor();
                IDataUtil.put( ic, "serviceName", services[i] );
                
                // Each call locks separately, so a service resumed in between yields an entry
                // without triggerNames.
                String triggers[] = getTriggerNames(services[i]);
                if (triggers != null) {
                    IDataUtil.put( ic, "triggerNames", triggers );
                }
              
                ic.destroy();
            }
            
            ic = out.getCursor();
            IDataUtil.put( ic, "resourceMonitoring", resourceMonitoring);
            ic.destroy();
        }
        return out;
    }
    
	/**
	 * Trigger queue class.
	 */
	private class TriggerQueue {
		/**
		 * Keyed by the trigger's full name, which makes adding the same trigger twice a no-op.
		 */
		HashMap<String, Trigger> queue = null;

		/**
		 * Constructor.
		 * 
		 * @param trigger	Trigger
		 */
		private TriggerQueue(Trigger trigger) {
			queue = new HashMap<String, Trigger>();
			queue.put(trigger.getNSName().getFullName(), trigger);
			
			JournalLogger.logDebug(112, 98, trigger.getNSName().getFullName());
		}
		
		/**
		 * Adds a trigger to the queue.  If the trigger is already in the queue,
		 * it is not added.
		 * 
		 * @param trigger	trigger to add
		 */
		private void add(Trigger trigger) {
			 if (!queue.containsKey(trigger.getNSName().getFullName())) {
			     queue.put(trigger.getNSName().getFullName(), trigger);

			     JournalLogger.logDebug(112, 98, trigger.getNSName().getFullName());
	        }
		}
		
		
        /**
         * Removes the specified trigger entry.
         * 
         * @param qualifiedTriggerName   trigger name
         * @return true if a value was removed; false otherwise
         */
		private boolean remove(String qualifiedTriggerName) {
		    if (queue.containsKey(qualifiedTriggerName)) {
		        queue.remove(qualifiedTriggerName);
		        return true;
		    }
		    return false;
		}
		
		/**
		 * Returns the number of triggers in the queue.
		 * 
		 * @return	number of triggers in the queue
		 */
		private int size() {
			return queue.size();
		}
		
        /**
         * Returns all triggers associated with this queue.
         * 
         * @return	all triggers
         */
		private Trigger[] getAll() {
			// Copies the values so callers can iterate after the queue is cleared or changed.
			Collection<Trigger> collection = queue.values();
			
			Trigger out[] = new Trigger[collection.size()]; 
			collection.toArray(out);
			
			return out;
		}
		
		/**
		 * Clears queue.
		 */
		private void clear() {
			queue.clear();
		}
	}
	
	
    /** 
     * 
     * Monitor class.
     * 
     * This runnable class executes each registered resource monitoring service
     * for the triggers that are waiting for an external resource to become
     * available.  If a monitoring service reports the resource as available,
     * the triggers waiting for it are taken off the wait queue and resumed.
     * 
     */
    public class Monitor implements Runnable {

        /**
         * Checks every monitored service and resumes the triggers whose
         * resource has become available.
         */
        public void run() {
        	// get all monitored service names
        	String[] serviceNames = getServiceNames();
        	
        	// Service checks run outside the lock, so a slow monitoring service does not block
        	// addTrigger or removeTrigger.
        	if (serviceNames != null) {
	            // iterate over monitored services
	            for (int i=0; i<serviceNames.length; i++) {
	                // invoke service to see if resources is available
	                boolean isSuccessful = invokeService(serviceNames[i]);
	                
	                if (isSuccessful) {
	                    // Resuming, removing the entry and cancelling happen under one lock so a
	                    // trigger added meanwhile is either resumed here or keeps the task
	                    // scheduled.
	                    JournalLogger.logDebug(113, 98, serviceNames[i]);
	                    
	                    // note: the data structure updates and system task 
	                    // control are grouped together.  The trigger resource 
	                    // monitor is only running with there are monitors to be
	                    // tracked. There is no opportunity for an entry to be 
	                    // waiting in the queue but the task to not be running. 
	                    // Synchronize to ensure this ordering is upheld.
	                    synchronized (_resumeTasks) {
	                        // resume all triggers waiting for this service
	                        resumeTriggers(serviceNames[i]);
	                        
	                        // remove from wakeup queue
	                        _resumeTasks.remove(serviceNames[i]);
	                        
	                        // cancel task if there are no triggers waiting for any service
	                        if (_resumeTasks.isEmpty()){
	                            cancelTask();
	                        }
	                    }
	                }
	                else {
	                	JournalLogger.logDebug(114, 98, serviceNames[i]);
	                }
                }
        	}
        }
        
        /**
         * This method invokes the specified service to see if the external resource
         * necessary to resume the trigger has become available.  The service is 
         * expected to take in no input parameters and return a string isAvailable
         * with value "true" if the resource is available and a default of "false"
         * if the service failed or the resource is not available.
         * 
         * @param serviceName   the service to invoke
         * @return       whether or not a resume must be scheduled
         */
        private boolean invokeService(String serviceName) {
            try {
                // create default IS session and invoke service
            	Session session = new Session(MONITOR_TASK_NAME);
                // Invoked with no input as the trigger user; any exception is logged and treated
                // as resource unavailable.
                Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);
                
                // if invoke returns nothing, return false
                if (v == null) {
                    return false;
                }
                
                // check if isAvailable has value "true"
                IDataCursor dc = v.getIData().getCursor();

                // A missing isAvailable counts as unavailable; the cursor is not destroyed on this
                // path.
                if (!dc.first("isAvailable")) {
                    return false;
                }
                
                // isAvailable was returned; check value
                String value = (String)dc.getValue();
                dc.destroy();
                
                // return true if isAvailable value is set to true (case ignored)
                if (value.equalsIgnoreCase("true")) {
                    return true;
                }
                
            }
            catch (Exception ex) {
                JournalLogger.logError(9998, 98, ex);
            }
            
            return false;
        }
 
        /**
         * Resume all the triggers associated with this monitoring service.  This
         * method also removes the monitoring service name from all the triggers. 
         * This ensures the trigger can be suspended again if the resource is still
         * unavailable.
         * 
         * @param serviceName   the service associated with all the triggers
         */
        private void resumeTriggers(String serviceName) {
            // The entry may already be gone if removeTrigger ran after the service check.
            if (_resumeTasks.containsKey(serviceName)) {
                
                TriggerQueue queue = _resumeTasks.get(serviceName);
                
                Trigger[] triggers = queue.getAll();
                
                // need to clear the queue to indicate that all the triggers have been removed
                queue.clear();
                
                for (int j=0; j<triggers.length; j++) {
                    try {
                        // remove service resource monitoring name
                        triggers[j].resetResourceMonitoringSvcName();
                        
                        TriggerFacade facade = new TriggerFacade(triggers[j]);
                        
                        // resume processing on the suspended trigger
                        facade.setProcessingSuspended(false, false, true);
                        
                        // resume retrieval on the suspended trigger
                        facade.setRetrievalSuspended(false, false, true);
                        
                        JournalLogger.logDebug(115, 98, triggers[j].getNSName().getFullName());
                    }
                    catch (Exception ex) {
                        // this is not a fatal situation - log and continue
                        JournalLogger.logError(116, 98, triggers[j].getNSName().getFullName(), ex.toString());
                    }
                }
            }
        }
    }
}
