/*
 * Runnable that asks the outbound password administrator whether the master password has expired
 * or expires soon. In either case it sends an email built from message patterns and writes a
 * critical journal entry. The expired check is tested first, so each run sends at most one of the
 * two notices. Any Throwable is caught and journaled instead of leaving run.
 */
package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class ExpiredMasterChecker implements Runnable {

    /**
     * Check if the master password has expired or expires soon and
     * send the matching notification.
     */
    public void run() {
        try {
            // Order matters here: an already expired password takes precedence, and the expires
            // soon path runs only when the first check is false.
            if (isMasterExpired()) {
                notifyExpiration();
            } else if (doesMasterExpireSoon()) {
                notifyImpendingExpiration();
            }
        } catch (Throwable t) {
            // The three parameters of journal message 39 are the failing step, the exception class
            // name and its message.
            String[] msgParams = {
                "check/notify master expiry", 
                t.getClass().getName(), 
                t.getMessage()};
            JournalLogger.logCritical(39, MSG_MAJOR_CODE,
                                      msgParams);
        }
    }

    private void notifyExpiration() throws PasswordManagerException {
        Locale loc = InvokeState.getCurrentLocale();
        // Uses the trace default pattern, formatted for the locale of the current invocation.
        SimpleDateFormat df = new SimpleDateFormat(EXPIRE_DATE_FORMAT, loc);
        Date expDate = getMasterLastChangedDate();
        int expireInterval = getMasterExpirationInterval();
        // The notice carries the last change date as {0} and the expiry interval as {1}, in the
        // same order for subject, body and journal.
        Object[] params = {df.format(expDate), String.valueOf(expireInterval)};
        notifyByEmail(EmailMessageBundle.OPE_MASTER_EXPIRED_SUBJECT, 
                      params, 
                      EmailMessageBundle.OPE_MASTER_EXPIRED_BODY, 
                      params);
        // Journal message 25 under major code 14 receives the same two parameters as the email.
        JournalLogger.logCritical(25, MSG_MAJOR_CODE, 
                                  params);
    }

    private void notifyImpendingExpiration() throws PasswordManagerException {
        int daysToExpire = getDaysUntilMasterExpires();
        // The number of days left is the only parameter, {0}, shared by the subject, the body and
        // journal message 26.
        String[] params = {String.valueOf(daysToExpire)};
        notifyByEmail(EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_SUBJECT, 
                      params, 
                      EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_BODY, 
                      params);
        JournalLogger.logCritical(26, MSG_MAJOR_CODE, 
                                  params);
    }

    /**
     * Send notification message by email.
     * @param inSubjectMsgId Message ID for the email subject
     * @param inSubjectParams Any parameters for the subject message
     * @param inBodyMsgId Message ID for the email body
     * @param inBodyParams Any parameters for the body message
     */
    private void notifyByEmail(String inSubjectMsgId, Object[] inSubjectParams,
                    String inBodyMsgId, Object[] inBodyParams) {
        // Each text is a MessageFormat pattern looked up by id in the email bundle. A missing key
        // makes getString throw MissingResourceException, which run catches and journals.
        String subjectForm = EMAIL_BUNDLE.getString(inSubjectMsgId);
        String subject = MessageFormat.format(subjectForm, inSubjectParams);
        String bodyForm = EMAIL_BUNDLE.getString(inBodyMsgId);
        String body = MessageFormat.format(bodyForm, inBodyParams);
        Server.sendMail(subject, body);
    }

    /**
     * These private wrappers delegate directly to the static administrator and pass its
     * PasswordManagerException up to run.
     */
    private int getMasterExpirationInterval()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.getMasterExpirationInterval();
    }

    private Date getMasterLastChangedDate()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.getMasterLastChangedDate();
    }

    private Date getMasterExpirationDate()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.getMasterExpirationDate();
    }

    private int getDaysUntilMasterExpires()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.getDaysUntilMasterExpires();
    }

    private boolean isMasterExpired()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.isMasterExpired();
    }

    private boolean doesMasterExpireSoon()
                            throws PasswordManagerException {
        return OutboundPasswordAdministrator.doesMasterExpireSoon();
    }

    /**
     * String pattern for expiration date.
     */
    public static final String EXPIRE_DATE_FORMAT = Trace.DEFAULT_DATE_FORMAT;

    /**
     * Major code shared by the journal entries. Combined with minor codes 25 and 26, it forms the
     * ids built below, for example "14.25".
     */
    private static final int MSG_MAJOR_CODE = 14;

    /**
     * Journal Message ID for master expired message.
     */
    private static final String J_MSG_ID_MASTER_EXPIRED =
                String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(25);

    /**
     * Journal Message ID for master expires soon message.
     */
    private static final String J_MSG_ID_MASTER_EXPIRES_SOON =
                String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(26);

    /**
     * Bundle name for sendmail data.
     */
    private static final String EMAIL_BUNDLE_NAME =
                                "com.wm.app.b2b.server.resources.EmailMessageBundle";

    /**
     * Bundle for accessing mail data.
     */
    private static final ResourceBundle EMAIL_BUNDLE =
                            ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);

}
