/*
 * Suspends running JMS triggers, native trigger retrieval and processing, and the scheduler, then
 * resumes exactly what it stopped. Each suspend method returns a record of what it changed: a list
 * of trigger names, or a flag for the scheduler. The matching resume method takes that record
 * back, so things that were already stopped stay stopped. The suspend methods read the current
 * trigger list and act only on triggers in an active state; an exception on one trigger is logged
 * and the loop moves on. waitForServicesToComplete polls the running service-thread count until it
 * reaches zero or a timeout passes. The object holds no state of its own, so the caller must keep
 * each returned record and pass it to the right resume method.
 */
package com.wm.app.b2b.server.quiesce.framework;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.ArrayList;

/**
 * QuiesceModeRequestStopper class provides various utility functions to
 * stop/resume JMS Triggers, Native Triggers and Schedulers
 *
 */

public class QuiesceModeRequestStopper {


	/* get and suspend all active JMS triggers */
	public ArrayList<String> getSuspendedJMSTriggers() {

		// Holds only the triggers this call suspended, so passing it to resumeSuspendedJMSTriggers
		// restarts those and leaves any trigger found in another state untouched.
		ArrayList<String> suspendedTriggers = new ArrayList<String>();

		String[] triggerNameList = JMSTriggerFacade.getSortedJMSTriggerNames();
		// With no triggers, the method returns the empty list after a debug log and skips the
		// closing info log.
		if ((triggerNameList == null) || (triggerNameList.length < 1)) {
			JournalLogger.logDebugPlus(300, 145);
			return suspendedTriggers;
		}

//		try for each trigger
		for (int i=0; i < triggerNameList.length; i++) {
			// A failure on one trigger is logged as a warning and skipped; that trigger is not
			// added to the list, so it will not be resumed later.
			try {
				JMSTriggerFacade facade = new JMSTriggerFacade(triggerNameList[i]);
				if (facade != null) {
					int triggerState = facade.getState();
					// state 0 means the trigger is active
					if (triggerState == 0) {
						// The trigger is suspended before its name is recorded, so a trigger whose
						// suspend throws is never in the returned list.
						facade.suspendTrigger(); // suspending JMS trigger as soon as it finds it running
						suspendedTriggers.add(triggerNameList[i]);
						JournalLogger.logDebugPlus (301, 145, "JMS trigger " + triggerNameList[i]);
					}
				}
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145, new Object[]{"JMS trigger " + triggerNameList[i],e.getMessage()}); 
			}
		}
		JournalLogger.logInfo(303, 145, new Object[]{"JMS"});
		return suspendedTriggers;
	}

	/* resume all stopped JMS triggers */
	public void resumeSuspendedJMSTriggers(ArrayList<String> suspendedJMSTriggers) {

		// A null list logs and returns without resuming anything. An empty list simply skips the
		// loop and still writes the completion log.
		if (suspendedJMSTriggers == null) {
			JournalLogger.logDebugPlus (1, 304, 145, new Object [] {"JMS"});
			return;
		}

		for (int i=0; i < suspendedJMSTriggers.size(); i++) {
			try {
				JMSTriggerFacade facade;
				// The inner try treats a JMSSubsystemException from the constructor as "trigger
				// gone" and continues with only a debug log. Any other failure reaches the outer
				// catch and is logged as a warning.
				try {
					facade = new JMSTriggerFacade (suspendedJMSTriggers.get(i)); 
				} catch (JMSSubsystemException jse) { // Getting this exception indicates that trigger is no longer present
					JournalLogger.logDebugPlus (1, 308, 145, new Object [] {"JMS trigger " + suspendedJMSTriggers.get (i) });
					continue;
				}
				facade.resumeTrigger();
				JournalLogger.logDebugPlus (305, 145, "JMS trigger " + suspendedJMSTriggers.get (i));
			} catch (Exception e) {
				JournalLogger.logWarning(306, 145, new Object[]{"JMS trigger " + suspendedJMSTriggers.get (i),e.getMessage()});
			}
		}

		JournalLogger.logDebugPlus(307, 145, new Object[]{"JMS"});

	}

	/* ***** methods for supporting native trigger management *****/

	/* suspend retrieval for native triggers */
	public ArrayList<String> getRetrievalSuspendedNativeTriggers(){

		ArrayList<String> suspendedRetrievalTriggers = new ArrayList<String>();

		// Both native suspend methods read this list afresh, so each works from the trigger set
		// present at the time it is called.
		String[] triggerNameList = TriggerManagementUtil.getTriggerList();
		if ((triggerNameList == null) || (triggerNameList.length < 1)){
			JournalLogger.logDebugPlus (309, 145);		
			return suspendedRetrievalTriggers;
		}

//		try logic for each trigger
		for (int i=0; i < triggerNameList.length; i++) {
			try {
				TriggerFacade facade = new TriggerFacade(triggerNameList[i]);
				if (facade != null) {
					TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
					String retrievalState = status.getRetrievalState();
					// Only the "active" and "active-temp" retrieval states are suspended and
					// recorded; a trigger in any other state is left as it is.
					if (retrievalState.equals("active") 
							|| retrievalState.equals("active-temp")) {
						facade.setRetrievalSuspended(true,false,true);
						// stop pending event retrieval on the trigger's broker client
						BrokerTransportFactory btf 
						= (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
						NSName triggerNSName = NSName.create(facade.getTriggerName());
						String brokerClientId = btf.resolveTriggerName(triggerNSName);
						BrokerTransport brokerTransport = (BrokerTransport)btf.getTransport(brokerClientId);
						BrokerClient bClient = brokerTransport.getBrokerClient();
						// Locking the client object keeps the cancel from interleaving with other
						// code that synchronizes on the same BrokerClient.
						synchronized(bClient) {
							try {
								// A BrokerException here is swallowed, so the transport is still
								// marked suspended and the trigger is still recorded.
								bClient.cancelGetEvents();
							}catch (BrokerException be) {
								// ok to suppress
							}
						}
						// resumeSuspendedRetrievalNativeTriggers clears this flag again.
						brokerTransport.setGet_events_suspended(true);
						suspendedRetrievalTriggers.add(triggerNameList[i]);				
						JournalLogger.logDebugPlus (301, 145, "Retrieval for native trigger " + triggerNameList[i]);
					}
				}
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145, new Object[]{"Retrieval for native trigger " + triggerNameList[i],e.getMessage()}); 
			}
		}

		JournalLogger.logInfo(303, 145, new Object[]{"native trigger retrieval "});

		return suspendedRetrievalTriggers;

	}

/* suspend processing for native triggers */
	public ArrayList<String> getPrcessingSuspendedNativeTriggers(){

		// Mirrors the retrieval variant but changes only the processing flag; no broker transport
		// or client is touched.
		ArrayList<String> suspendedProcessingTriggers = new ArrayList<String>();

		String[] triggerNameList = TriggerManagementUtil.getTriggerList();
		if ((triggerNameList == null) || (triggerNameList.length < 1)){
			JournalLogger.logDebugPlus (309, 145);		
			return suspendedProcessingTriggers;
		}

//		try logic for each trigger
		for (int i=0; i < triggerNameList.length; i++) {
			try {
				TriggerFacade facade = new TriggerFacade(triggerNameList[i]);	
				if (facade != null) {
					TriggerFacade.TriggerRunTimeStatus status = facade.getTriggerRunTimeStatus();
					String processingState = status.getProcessingState();
					// The same "active" or "active-temp" rule as for retrieval decides which
					// triggers are suspended and recorded.
					if (processingState.equals("active")
							|| processingState.equals("active-temp")) {				
						facade.setProcessingSuspended(true,false,true);
						suspendedProcessingTriggers.add(triggerNameList[i]);
						JournalLogger.logDebugPlus (301, 145, "Processing for native trigger " + triggerNameList[i]);
					}
				}
			} catch (Exception e) {
				JournalLogger.logWarning(302, 145, new Object[]{"Processing for native trigger " + triggerNameList[i],e.getMessage()}); 
			}				
		}

		JournalLogger.logInfo(303, 145, new Object[]{"native trigger processing "});

		return suspendedProcessingTriggers;

	}

	/* resume all stopped native trigger's retrieval */
	public void resumeSuspendedRetrievalNativeTriggers(ArrayList<String> suspendedRetrievalTriggers) {

		if (suspendedRetrievalTriggers == null) {
			JournalLogger.logDebugPlus (1, 304, 145, new Object [] {"retrieval of native"});
			return;
		}

		for (int i=0; i < suspendedRetrievalTriggers.size(); i++) {
			String triggerName = suspendedRetrievalTriggers.get(i);
			try {
				TriggerFacade facade;
				try {
					// A ServiceException from the constructor is taken to mean the trigger no
					// longer exists; it is skipped with a debug log.
					facade = new TriggerFacade (triggerName);	
				} catch (ServiceException se) { // Getting this exception indicates that trigger is no longer present
					JournalLogger.logDebugPlus (1, 308, 145, new Object [] {"Retrieval for native trigger " + triggerName });
					continue;
				}
				
				// Undoes the suspend steps in order: first the trigger's retrieval flag, then the
				// transport's get-events flag that the suspend method set.
				facade.setRetrievalSuspended(false,true,true);
				BrokerTransportFactory btf 
				= (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
				NSName triggerNSName = NSName.create(facade.getTriggerName());
				String brokerClientId = btf.resolveTriggerName(triggerNSName);
				BrokerTransport brokerTransport = (BrokerTransport)btf.getTransport(brokerClientId);
				brokerTransport.setGet_events_suspended(false);
				
				// The trigger is removed from the resource monitor only when the monitor is
				// initialized, holds at least one entry, and the trigger is not still temporarily
				// suspended.
				if (TriggerResourceMonitor.isInitialized()) {
					TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
					if (trm.size() >= 1) {
						if (!facade.isRetrievalSuspendedTemp()) {
							trm.removeTrigger(triggerName);
						}		
					}
				}				
				
				JournalLogger.logDebugPlus (305, 145, "Retrieval for native trigger " + triggerName);
			} catch (Exception e) {
				JournalLogger.logWarning(306, 145, new Object[]{"Retrieval for native trigger " + triggerName,e.getMessage()});
			}
		}

		JournalLogger.logDebugPlus(307, 145, new Object[]{"retrieval of native"});

	}

	/* resume all stopped native trigger's processing */
	public void resumeSuspendedPrcessingNativeTriggers(ArrayList<String> suspendedProcessingTriggers) {

		if (suspendedProcessingTriggers == null) {
			JournalLogger.logDebugPlus (1, 304, 145, new Object [] {"processing of native"});
			return;
		}

		for (int i=0; i < suspendedProcessingTriggers.size(); i++) {
			String triggerName = suspendedProcessingTriggers.get(i);
			try {
				TriggerFacade facade;
				try {
					facade = new TriggerFacade (triggerName);	
				} catch (ServiceException se) { // Getting this exception indicates that trigger is no longer present
					JournalLogger.logDebugPlus (1, 308, 145, new Object [] {"Processing for native trigger " + triggerName });
					continue;
				}				
				// Unlike retrieval, resuming processing needs no broker transport update; only the
				// trigger flag and the resource monitor entry are handled.
				facade.setProcessingSuspended(false,true,true);
				if (TriggerResourceMonitor.isInitialized()) {
					TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
					if (trm.size() >= 1) {
						if (!facade.isProcessingSuspendedTemp()) {
							trm.removeTrigger(triggerName);
						}
					}
				}				
				JournalLogger.logDebugPlus (305, 145, "Processing for native trigger " + triggerName);	
			} catch (Exception e) {
				JournalLogger.logWarning(306, 145, new Object[]{"Processing for native trigger " + triggerName,e.getMessage()});
			}
		}

		JournalLogger.logDebugPlus(307, 145, new Object[]{"processing of native"});

	}

	/* Pause schedule if not paused */
	public boolean isSchedulerPaused() {

		// Returns true only when this call did the pausing. If the scheduler was already paused it
		// returns false, so passing that value to resumeScheduler leaves the existing pause in
		// place.
		boolean schedulerPaused = false;

		if (!ScheduleManager.isPaused ()) {
			ScheduleManager.pause ();
			schedulerPaused = true;
			JournalLogger.logInfo (310, 145);
		} else {
			JournalLogger.logDebugPlus (1, 311, 145);
		}
		return schedulerPaused;

	}

	/* resume scheduler if was paused */
	public void resumeScheduler (boolean schedulerPaused) {

		// Resumes only on true, the value isSchedulerPaused returns when it paused the scheduler
		// itself.
		if (schedulerPaused) {
			ScheduleManager.resume ();
			JournalLogger.logDebugPlus (312, 145);
		} else {
			JournalLogger.logDebugPlus (1, 313, 145);
		}

	}

	/* Wait for timeoutInMinutes minutes for the running services to complete */
	public void waitForServicesToComplete(int timeoutInMinutes) {

		// A zero or negative timeout means no waiting at all.
		if (timeoutInMinutes <= 0) {
			JournalLogger.logInfo(314, 145);
				return;
		}
		
		long startTime = System.currentTimeMillis (); 
		// For example, 5 minutes gives 5 * 60 * 1000 = 300000 ms.
		long duration = timeoutInMinutes * 60 * 1000L; //timeoutInMinutes * 60 * 1000
		// If no services are running at the start, the loop is skipped and completion is logged at
		// once.
		long runningServices = Statistics.getServiceThreadCount ();
		while (runningServices > 0) {
			try {
				// Checks every ten seconds. An interrupt only ends the current sleep early, and
				// the loop keeps polling.
				Thread.sleep (10000); 
			} catch (InterruptedException ie) { // suppress
			}

			runningServices = Statistics.getServiceThreadCount ();
			if (runningServices == 0) {
				// no need to wait
				break;
			}
			
			long currentTime = System.currentTimeMillis ();
			// Elapsed time is checked only after each sleep. With a 1-minute timeout, the first
			// check past 60000 ms logs a warning with the remaining thread count and stops
			// waiting.
			if (currentTime - startTime > duration) {
				// timeout
				JournalLogger.logWarning(315, 145, new Object[]{Integer.valueOf(timeoutInMinutes),
															   Long.valueOf(runningServices) });
				break;
			}
			
			JournalLogger.logDebugPlus (1, 317, 145, new Object[]{Long.valueOf(runningServices)});
		}

		// Logged both when all services finish and after a timeout.
		JournalLogger.logInfo(316, 145);
	}
}
