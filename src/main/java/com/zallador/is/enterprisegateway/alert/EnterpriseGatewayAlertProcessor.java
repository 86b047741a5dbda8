/*
 * Singleton that routes rule-violation alerts to an email or flow-service notifier, either at once
 * or in per-rule batches. initialize creates the instance; getInstance returns null before that
 * and after shutdown. addAlert looks up the rule's alert option. With alert-on-every it sends at
 * once; otherwise the first alert for a rule is sent at once, an empty list is registered, and a
 * repeating CronJob is scheduled, while later alerts are appended to that list. Pending lists and
 * jobs sit in two concurrent maps keyed by rule name, which updateRulesAlertProcessor,
 * removeRuleAlertsProcessor and shutdown adjust or cancel.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.wm.app.b2b.server.Scheduler;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EnterpriseGatewayAlertProcessor {
	
	private static EnterpriseGatewayAlertProcessor instance;
	
	/**
	 * Pending alerts per rule; a present key means a batch window is open and its first alert was
	 * already sent.
	 */
	private Map<String, List<EnterpriseGatewayAlert>> ruleAlertsMap = new ConcurrentHashMap<String, List<EnterpriseGatewayAlert>>();
	/**
	 * One scheduled CronJob per rule name, kept until removeRuleAlertsProcessor takes it out.
	 */
	private Map<String, CronJob> alertProcJobList = new ConcurrentHashMap<String, CronJob>();
	/**
	 * Both notifiers are shared by the immediate path and by every rule's batch processor.
	 */
	private EnterpriseGatewayAlertsNotifier emailNotifier = new EnterpriseGatewayEmailNotifier();
	private EnterpriseGatewayAlertsNotifier flowSvcNotifier = new EnterpriseGatewayFlowServiceNotifier();
	
	/**
	 * Must run before getInstance returns non-null; synchronized so concurrent callers create only
	 * one instance.
	 */
	public static synchronized void initialize() {
		if (instance == null) {
			instance = new EnterpriseGatewayAlertProcessor();
		}
	}
	
	/**
	 * Removes under the same lock addAlert holds, so no alert is appended to a list after it is
	 * taken; the next addAlert for the rule then opens a new window.
	 */
	List<EnterpriseGatewayAlert> removeAndGetAlertsListForRule(String ruleName) {
		synchronized (ruleAlertsMap) {
			return ruleAlertsMap.remove(ruleName);
		}
	}
	
	private EnterpriseGatewayAlertProcessor() {}

	public static EnterpriseGatewayAlertProcessor getInstance() {
		return instance;
	}

	public void addAlert(EnterpriseGatewayAlert mAlert) throws CloneNotSupportedException {
		String ruleName = mAlert.getRuleName();
		EnterpriseGatewayRuleManager rulesManager = EnterpriseGatewayRuleManager.getInstance();
		EnterpriseGatewayAlertOption alertOption = null;
		try {
			// A ValidationException is swallowed and handled like a missing option: a warning is
			// logged and the alert dropped.
			alertOption = rulesManager.getAlertOption(ruleName, mAlert.getAlertAction());
		} catch (ValidationException e) {
			//nothing to do, alertOption will be checked for null value below followed by logging of the message.
		}
		// Only a null option logs a warning; type "None", matched in any case, returns silently.
		if (alertOption == null || "None".equalsIgnoreCase(alertOption.getAlertType())) {
			if (alertOption == null) {
				JournalLogger.logWarning(503, 149, ruleName);
			}
			return;
		}
		boolean alertOnEveryViolation = alertOption.isAlertOnEvery();
		// Alert-on-every sends one notification per violation and never creates a list or job for
		// the rule.
		if (alertOnEveryViolation) {
			//don't put alerts in the pool and process it now.
			sendAlertNotification(mAlert, alertOption);
			return;
		}
		// The get-then-put and the list add run under the map lock, shared with the removal of a list.
		synchronized (ruleAlertsMap) {
			List<EnterpriseGatewayAlert> alertsInfo = ruleAlertsMap.get(ruleName);
			if (alertsInfo == null) {
				alertsInfo = new LinkedList<EnterpriseGatewayAlert>();
				// The first alert of a window is sent now and not stored, so the list starts empty
				// and collects only later alerts.
				sendAlertNotification(mAlert, alertOption);
				//put the violation info in the map
				ruleAlertsMap.put(ruleName, alertsInfo);
				// Returns early when a job for the rule already exists, so reopening a window
				// after its list was removed does not schedule a second job.
				createRuleAlertsProcessor(ruleName, alertOption);
			} else {
				//add the violation info in the alert info list if already existing rule name key is present in the map.
				alertsInfo.add(mAlert);
			}
		}
	}
	
	private void sendAlertNotification(EnterpriseGatewayAlert mAlert, EnterpriseGatewayAlertOption alertOption) {
		String alertType = alertOption.getAlertType();
		if ("None".equalsIgnoreCase(alertType)) {
			return;
		}
		// Email and flowService are separate, case-insensitive checks; any other type is logged
		// here but nothing is sent.
		JournalLogger.logDebugPlus(505, 149, mAlert.getRuleName());
		if ("Email".equalsIgnoreCase(alertType)) {
			emailNotifier.sendNotification(mAlert, alertOption);
		}
		if ("flowService".equalsIgnoreCase(alertType)) {
			flowSvcNotifier.sendNotification(mAlert, alertOption);
		}
	}
	
	private void createRuleAlertsProcessor(String ruleName, EnterpriseGatewayAlertOption alertOption) {
		String alertType = alertOption.getAlertType(); 
		// Keeps at most one job per rule and none for type "None".
		if (alertProcJobList.containsKey(ruleName) || "None".equalsIgnoreCase(alertType)) {
			return;
		}
		EnterpriseGatewayRuleAlertsProcessor rAlertProcessor = new EnterpriseGatewayRuleAlertsProcessor(ruleName);
		if ("Email".equalsIgnoreCase(alertType)) {
			rAlertProcessor.setNotifier(emailNotifier);
		}
		if ("flowService".equalsIgnoreCase(alertType)) {
			rAlertProcessor.setNotifier(flowSvcNotifier);
		}
		// Minutes to milliseconds, e.g. 5 gives 5 * 60 * 1000 = 300000.
		long interval = alertOption.getAlertInterval() * 60 * 1000L; // Find interval in milli second in a minute period.
		// First run is one interval plus 2 seconds after now, then every interval; with 5 minutes
		// the first run is at now + 302000 ms.
		CronJob rAlertProc = new CronJob("Alerts Processor for Rule " + ruleName, rAlertProcessor, System.currentTimeMillis() + interval + 2000L, interval);
		alertProcJobList.put(ruleName, rAlertProc);
		Scheduler.scheduleTask(rAlertProc);
	}
	
	private void updateAlertNotificationInterval(String ruleName, int alertInterval) {
		if (alertProcJobList.containsKey(ruleName)) {
			// Changes only the period of an existing job; a rule with no job is left alone.
			long interval = alertInterval * 60 * 1000L; // Find interval in milli second in a minute period.
			CronJob rAlertProc = alertProcJobList.get(ruleName);
			rAlertProc.setInterval(interval);
		}
	}

	/**
	 * Runs the rule processor's processAlerts once before cancelling the job, so pending alerts
	 * are handled before the job goes away.
	 */
	public void removeRuleAlertsProcessor(String ruleName) throws CloneNotSupportedException {
		if (alertProcJobList.containsKey(ruleName)) {
			CronJob rAlertProc = alertProcJobList.remove(ruleName);
			EnterpriseGatewayRuleAlertsProcessor rAlertProcessor = (EnterpriseGatewayRuleAlertsProcessor) rAlertProc.getTarget();
			rAlertProcessor.processAlerts();
			Scheduler.cancelTask(rAlertProc);
		}
	}
	
	/**
	 * Only rules that already have a job are touched, and a rule without its own option uses the
	 * rule set default. Alert-on-every or "None" removes the job; otherwise the interval and
	 * notifier are updated in place.
	 */
	public void updateRulesAlertProcessor(Set<EnterpriseGatewayRule> affectedRulesSet) throws CloneNotSupportedException {
		for (EnterpriseGatewayRule rule : affectedRulesSet) {
			String ruleName = rule.getName();
			EnterpriseGatewayAlertOption alertOption = rule.getAlertOption();
			if (alertOption == null) {
				alertOption = EnterpriseGatewayRuleSet.getInstance().getDefaultAlertOption();
			}
			String alertType = alertOption.getAlertType();
			if (alertProcJobList.containsKey(ruleName)) {
				if (alertOption.isAlertOnEvery() || "None".equalsIgnoreCase(alertType)) {
					removeRuleAlertsProcessor(ruleName);
				} else {
					updateAlertNotificationInterval(ruleName, alertOption.getAlertInterval());
					CronJob rAlertProc = alertProcJobList.get(ruleName);
					EnterpriseGatewayRuleAlertsProcessor rAlertProcessor = (EnterpriseGatewayRuleAlertsProcessor) rAlertProc.getTarget();
					if ("Email".equalsIgnoreCase(alertType)) {
						rAlertProcessor.setNotifier(emailNotifier);
					}
					if ("flowService".equalsIgnoreCase(alertType)) {
						rAlertProcessor.setNotifier(flowSvcNotifier);
					}					
				}
			}
		}
	}
	
	/**
	 * Removes entries while iterating the live key set, which a ConcurrentHashMap iterator
	 * tolerates without throwing.
	 */
	void shutdownAllRulesAlertProcessors() throws CloneNotSupportedException {
		Set<String> rulesSet = alertProcJobList.keySet();
		for (String ruleName : rulesSet) {
			removeRuleAlertsProcessor(ruleName);
		}
	}

	/**
	 * After this getInstance returns null until initialize runs again.
	 */
	public static void shutdown() throws CloneNotSupportedException {
		if (instance != null) {
			instance.shutdownAllRulesAlertProcessors();
			instance = null;
		}
	}
}
