/*
 * Sends alert e-mails for an alert rule. sendNotification re-reads the SMTP host, port and sender
 * settings on every call through checkSMTPServerConfiguration, keeping the resolved sender between
 * calls. It builds the subject and body, then hands an AlertMailer to ThreadManager so the mail
 * goes out on another thread. If the JVM system property
 * watt.server.enterprisegateway.alert.mailerTestFile is set, the same mail is also appended to
 * that file on the caller's thread.
 */
package com.zallador.is.enterprisegateway.alert;

import com.wm.app.b2b.server.Mailer;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EnterpriseGatewayEmailNotifier extends EnterpriseGatewayAlertsNotifier {
    
    /**
     * Refreshed from server configuration on each sendNotification call.
     */
    private String smtpServer;
    private String smtpServerPort;
    /**
     * The resolved sender address; once set, it is kept across calls until the configured value
     * changes.
     */
    private String from;
    /**
     * The last configured sender value that was processed. A new watt.server.email.from value is
     * parsed only when it differs from this one.
     */
    private String previousFrom;
    
    /**
     * Resolves the SMTP host, port and sender. The alert supplies the local host name used to
     * build the default sender and to complete a bare configured sender.
     */
    private void checkSMTPServerConfiguration(EnterpriseGatewayAlert mAlert) {
        
        smtpServer = Config.getProperty(smtpServer , "watt.server.smtpServer");
        
        smtpServerPort = Config.getProperty("watt.server.smtpServerPort");
        
        // Only non-empty values are checked. A non-numeric port such as "25x" fails
        // Integer.valueOf and becomes null.
        if (smtpServerPort != null && smtpServerPort.length() > 0) {
            // Verify that the port is a valid integer.
            try {
                Integer.valueOf(smtpServerPort);
            } catch(Exception e) {
                smtpServerPort = null;
            }
        }
         
        // The fallback sender is "Integration-Server@" followed by the alert's local host name.
        String defaultFromStr = new String("Integration-Server@" + mAlert.getLocalHostName());
        
        String propFrom = Config.getProperty("watt.server.email.from");
        
        // If its the first time then set the previousFrom to be same as from.
        if (previousFrom == null) {
            previousFrom = defaultFromStr;
        }     
        // A blank or unchanged configured value leaves the earlier from untouched. On the first
        // call with nothing configured, from is still null, so the check below sets it to the
        // default.
        if (propFrom != null && propFrom.trim().length() > 0 && !propFrom.equals(previousFrom)) {
            // From was changed and we need to check the sanity of configured email address.
            try {
                // validation of email address. Assume that user has appended the host name to from address.
                InternetAddress addr = new InternetAddress(propFrom);
                from = propFrom;
            } catch (AddressException ae) {
                // Try to append the host name
                try {
                    // If the configured value does not parse as an address, the host name is
                    // appended and parsing is tried again. If that also fails, from is cleared so
                    // the default is used.
                    from = propFrom + "@" + mAlert.getLocalHostName();
                    // Try validation again
                    InternetAddress addr = new InternetAddress(from);
                } catch (Exception e) {
                    // So the newly configured value is not proper set from to null.
                    from = null;
                }
            }
            
            // Reset the previousFrom to the current configured one.
            previousFrom = propFrom;
        }
        
        // Falling back also resets previousFrom. A bad configured value is therefore parsed again
        // on the next call, because it now differs from previousFrom.
        if (from == null) {
            from = defaultFromStr;
            previousFrom = defaultFromStr;
        }
    }    
    
    /**
     * Returns at once on a null or empty list. Every failure, including an option that is not an
     * EnterpriseGatewayEmailAlertOption (the cast throws), is caught and logged as critical
     * instead of being thrown.
     */
    @Override
    public void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alertsInfo, EnterpriseGatewayAlertOption alertOption) {
        if (alertsInfo == null || alertsInfo.isEmpty()) {
            return;
        }
        try { 
            // Only the first alert is used for the host and server names. The whole list goes into
            // the message body.
            EnterpriseGatewayAlert mAlert = alertsInfo.get(0);
            
            // Check if smtp server configurations were changed.
            checkSMTPServerConfiguration(mAlert);
            
            EnterpriseGatewayEmailAlertOption emailAlertOption = (EnterpriseGatewayEmailAlertOption) alertOption;
        
            String ruleSpecificEmailIds = emailAlertOption.getEmailTo();
            
            // Without an SMTP host or any recipients, a warning is logged and no mail or test-file
            // record is produced.
            if (smtpServer == null || smtpServer.isEmpty() || ruleSpecificEmailIds == null || ruleSpecificEmailIds.isEmpty() ) {
                JournalLogger.logWarning(504, 149, ruleName);
                return;
            }
            String message = prepareNotificationMessage(ruleName, alertsInfo);
            String subject = getSubject(ruleName,mAlert.getLocalServerName());
            Mailer mailer = new AlertMailer(smtpServer, smtpServerPort, ruleSpecificEmailIds, from, subject, message);
            // Runs the mailer asynchronously, so delivery failures do not reach this catch block.
            ThreadManager.runTarget(mailer);
            String mailerTestFile = System.getProperty("watt.server.enterprisegateway.alert.mailerTestFile");
            if (mailerTestFile != null && !mailerTestFile.isEmpty()) {
                addAlertMailToFile(mailerTestFile,from,ruleSpecificEmailIds,subject,message);
            }

        } catch (Exception ex) {
            JournalLogger.logCritical(501, 149, ruleName , ex.getMessage());
        }
    }

    /**
     * Appends one record per call, creating parent directories first: From, To and Subject lines,
     * then the message and a dashed separator line. Write errors are logged, and errors on close
     * are ignored.
     */
    private void addAlertMailToFile(String mailerTestFile, String fromAddress, String ruleSpecificEmailIds, String subject,
            String message) {
        BufferedWriter bow = null;
        try {
            File testFile = new File(mailerTestFile);
            File parentDir = testFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            // The true flag opens the file in append mode, so records from earlier alerts are
            // kept.
            FileWriter fstream = new FileWriter(testFile, true);
            bow = new BufferedWriter(fstream);
            StringBuilder sb = new StringBuilder();
            sb.append("From : ").append(fromAddress).append('\n');
            sb.append("To : ").append(ruleSpecificEmailIds).append('\n');
            sb.append("Subject : ").append(subject).append('\n');
            sb.append(message).append('\n');
            sb.append("------------------------------------------------------------------------------------------------------------------\n");
            bow.write(sb.toString());
        } catch (Exception ex) {
            Server.logError(ex);
        } finally {
            if(bow != null){
                try {
                    bow.close();
                } catch (IOException e) {
                }
            }
        }
        
    }

    /**
     * Creates and returns a subject message based on the details.
     * 
     * @param ruleName name of the rule which caused the alert.
     * @param localServerName server name
     * @return String Subject for the Email.
     */
    private String getSubject(String ruleName, String localServerName) {

        // Construct the subject.
        String subMsg = EMAIL_BUNDLE.getString(EmailMessageBundle.ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT);
        
        // The rule name fills placeholder 0 and the server name fills placeholder 1 of the bundle
        // pattern.
        return MessageFormat.format(subMsg, ruleName, localServerName);
    }
    
    /**
     * Mailer that sends to several recipients when the address string contains semicolons.
     */
    private static class AlertMailer extends Mailer implements LifecycleListener {

        String [] toList = null;
        public AlertMailer(String smtp, String port, String to, String from, String subject, String msg) {
            super(smtp, port, to, from, subject, msg);
            // For example, "a;b" becomes ["a","b"] and is sent through sendMail(String[]). Without
            // a semicolon, toList stays null and the single-address sendMail is used. split drops
            // trailing empty entries, so "a;" gives ["a"].
            if(to.indexOf(';')>= 0) {
                toList = to.split(";");
            }
        }

        @Override
        public void sendMail() {
            LifecycleManager.registerLifecycleListener(this);

            String currentThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(currentThreadName + " - Enterprise Gateway Alert Notifier ");

            if(toList != null && toList.length >0) {
                super.sendMail(toList);
            } else {
                super.sendMail();
            }

            // The listener is unregistered and the thread's name restored only when the lifecycle
            // handler is not in the killed state.
            boolean runCompleted = !LifecycleManager.getLifecycleHandler().isKilled();

            if (runCompleted) {
                LifecycleManager.unregisterLifecycleListener(this);
                Thread.currentThread().setName(currentThreadName); 
            }
        }

        @Override
        public void update(LifecycleEvent e) {
            // Each lifecycle event type is only logged; this mailer does no cleanup here.
            if (e.getEventType() == 1) {
                JournalLogger.logDebugPlus(5, 142);
                JournalLogger.logDebugPlus(0, 142);

            } else if (e.getEventType() == 2) {
                JournalLogger.logDebugPlus(6, 142);
                JournalLogger.logDebugPlus(11, 142);

            } else if (e.getEventType() == 3) {
                JournalLogger.logDebugPlus(17, 142);
                JournalLogger.logDebugPlus(0, 142);

            }    
        }
    }

}
