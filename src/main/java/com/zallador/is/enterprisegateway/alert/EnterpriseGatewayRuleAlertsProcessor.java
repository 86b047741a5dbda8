/*
 * Sends the alerts collected for one rule. When run, it takes and clears that rule's pending
 * alerts from the EnterpriseGatewayAlertProcessor singleton. It looks up the rule's alert option
 * for the first alert's action and passes the batch to the notifier set through setNotifier, which
 * must be set before run.
 */
package com.zallador.is.enterprisegateway.alert;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;

import java.util.List;

public class EnterpriseGatewayRuleAlertsProcessor implements Runnable  {

    private String ruleName;

    private EnterpriseGatewayAlertsNotifier alertNotifier;
    
    public EnterpriseGatewayRuleAlertsProcessor(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    /**
     * Expects a non-empty list, because get(0) is called without a check. A ValidationException
     * from the option lookup is logged as critical, while CloneNotSupportedException is passed on
     * to run.
     */
    public void sendNotification(List<EnterpriseGatewayAlert> alertsInfo) throws CloneNotSupportedException {
        JournalLogger.logDebugPlus(505, 149, this.getRuleName());
        EnterpriseGatewayAlert mAlert = alertsInfo.get(0);
        EnterpriseGatewayRuleManager rulesManager = EnterpriseGatewayRuleManager.getInstance();
        try {
            EnterpriseGatewayAlertOption alertOption = rulesManager.getAlertOption(this.getRuleName(), mAlert.getAlertAction());
            alertNotifier.sendNotification(this.getRuleName(), alertsInfo, alertOption);
        } catch (ValidationException ve) {
            JournalLogger.logCritical(501, 149, ruleName , ve.getMessage());
        }
    }

    public void setNotifier(EnterpriseGatewayAlertsNotifier notifier) {
        alertNotifier = notifier;
    }

    @Override
    public void run() {
        try {
            processAlerts();
        } catch (CloneNotSupportedException e) {
            JournalLogger.logCritical(501, 149, ruleName , e.getMessage());
        }
    }

    void processAlerts() throws CloneNotSupportedException {
        EnterpriseGatewayAlertProcessor alertProcessor = EnterpriseGatewayAlertProcessor.getInstance();
        // Removing the alerts while reading them means a batch is handed to the notifier once. A
        // null or empty result sends nothing.
        List<EnterpriseGatewayAlert> alerts = alertProcessor.removeAndGetAlertsListForRule(this.getRuleName());
        if (alerts != null && alerts.size() > 0) {
            sendNotification(alerts);
        }
    }
}
