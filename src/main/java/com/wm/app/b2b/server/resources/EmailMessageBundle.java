/*
 * Provides subject and body templates for notification emails, keyed "9101" to "9123" under
 * facility 25. Most notices are a SUBJECT/BODY pair of keys. The gateway rule alert instead splits
 * its body into a header, several per-filter alert entries and a footer. Placeholders are
 * positional, and a template may use the same index more than once, in which case one argument
 * fills every occurrence.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class EmailMessageBundle extends B2BListResourceBundle {
    /*
     * Email notification messages emitted by the server
     */

    public static final String LOGIN_FAILURE_SUBJECT   = String.valueOf(9101);
    /**
     * LOGIN_FAILURE_BODY expects the user as {0} and the port as {1}, and its text already breaks
     * the line after "login".
     */
    public static final String LOGIN_FAILURE_BODY      = String.valueOf(9102);
    /**
     * The package key subject takes the package name as {0} and the days left as {1}; its body
     * takes no arguments.
     */
    public static final String EXPIRE_PKGKEY_SUBJECT   = String.valueOf(9103);
    public static final String EXPIRE_PKGKEY_BODY      = String.valueOf(9104);
    /**
     * In EXPIRE_SVRKEY_BODY, {0} appears three times and each gets the same argument; with {1} =
     * 12 the first sentence ends "in about 12 days".
     */
    public static final String EXPIRE_SVRKEY_SUBJECT   = String.valueOf(9105);
    public static final String EXPIRE_SVRKEY_BODY      = String.valueOf(9106);
    /**
     * INVALID_SVRKEY_BODY states the 30-minute shutdown delay as fixed text, so that figure does
     * not come from an argument.
     */
    public static final String INVALID_SVRKEY_SUBJECT  = String.valueOf(9107);
    public static final String INVALID_SVRKEY_BODY     = String.valueOf(9108);
    /**
     * SVR_SHUTDOWN_BODY has no matching subject key in this bundle.
     */
    public static final String SVR_SHUTDOWN_BODY       = String.valueOf(9109);
    /**
     * The expired subject takes a date as {0}, and its body takes that date as {0} and the expiry
     * interval in days as {1}. The expires-soon pair takes the days left as {0}, and the
     * sanity-check pair takes no arguments.
     */
    public static final String OPE_MASTER_EXPIRED_SUBJECT = String.valueOf(9110);
    public static final String OPE_MASTER_EXPIRED_BODY = String.valueOf(9111);
    public static final String OPE_MASTER_EXPIRES_SOON_SUBJECT = String.valueOf(9112);
    public static final String OPE_MASTER_EXPIRES_SOON_BODY = String.valueOf(9113);
    public static final String OPE_MASTER_FAILS_SANITY_SUBJECT = String.valueOf(9114);
    public static final String OPE_MASTER_FAILS_SANITY_BODY = String.valueOf(9115);


    /**
     * The body header takes five arguments: rule name {0}, server name {1}, count {2}, service
     * type {3} and action {4}. The subject takes only the first two, in the same order.
     */
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT   	       = String.valueOf(9116);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER         = String.valueOf(9117);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER         = String.valueOf(9118);
    /**
     * Each per-filter entry, 9119 to 9123, takes the same four arguments: the value printed after
     * "Alert" as {0}, client IP {1}, request URL {2} and date/time {3}. Only the line naming the
     * failed filter differs, and NO_FILTER leaves that line blank.
     */
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH          = String.valueOf(9119);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT   = String.valueOf(9120);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS            = String.valueOf(9121);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER      = String.valueOf(9122);
    public static final String ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP     = String.valueOf(9123);


    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 25;
    }

    /**
     * Returns the shared static table directly.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * The OAUTH row (9119) sits after the MSGSIZELIMIT row (9120), so the order of rows does not
     * follow the key numbers.
     */
    static final Object[][] contents = {
        { LOGIN_FAILURE_SUBJECT, "Excessive Login Failures" },
        { LOGIN_FAILURE_BODY, "The Integration Server has detected excessive login \n" +
                              "failures for user {0} on port {1}.  See the server log file for details." },
        { EXPIRE_PKGKEY_SUBJECT, "The License key for the package {0} will expire in {1} days" },
        { EXPIRE_PKGKEY_BODY, "The Package will not run without a valid key.\nPlease contact Example Vendor for a new key." },
        { EXPIRE_SVRKEY_SUBJECT, "{0} key expires in {1} days" },
        { EXPIRE_SVRKEY_BODY, "Your {0} key will expire in about {1} days.\nThe {0} will not run without a valid key.\nPlease contact Example Vendor for a new key." },
        { INVALID_SVRKEY_SUBJECT, "Integration Server has no valid key" },
        { INVALID_SVRKEY_BODY, "The server will shutdown in 30 minutes unless a key is provided." },
        { SVR_SHUTDOWN_BODY, "The server has shut down." },
        { OPE_MASTER_EXPIRED_SUBJECT, "Master password was last changed on {0}"},
        { OPE_MASTER_EXPIRED_BODY, "Your master password for outbound password encryption was last changed on {0}.\n" +
          "The master password is configured to expire after {1} days, and has now done so.\n" +
          "Please change either the master password or the expiration interval."},
        { OPE_MASTER_EXPIRES_SOON_SUBJECT, "Master password expires in {0} days"},
        { OPE_MASTER_EXPIRES_SOON_BODY, "Your master password for outbound password encryption will expire in about {0} days.\n" +
          "Please change either the master password or the expiration interval."},
        { OPE_MASTER_FAILS_SANITY_SUBJECT, "Master password failed a sanity check"},
        { OPE_MASTER_FAILS_SANITY_BODY, "The sanity check for the master password for outbound password encryption has failed.\n" +
          "Further attempts to decrypt outbound passwords with this master can also be expected\n" +
          "to fail.  This failure might indicate corruption of a stored master or that an\n" +
          "invalid master password value was supplied during Integration Server startup."},
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_SUBJECT, "Rule Violation Alert: Enterprise Gateway Rule \"{0}\" on Integration Server \"{1}\"" },
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_HEADER, "\nA rule violation occurred for Enterprise Gateway rule \"{0}\" on Integration Server \"{1}\".\n Alert Summary:\n         Count: {2}\n  Service Type: {3}\n        Action: {4}\n" },
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_FOOTER, "\nFor details about the rule violation, see the Integration Server server log file."}, 
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MSGSIZELIMIT, "\nAlert {0}\n    Message Size Limit filter failed.\n    Client IP Address: {1}\n    Request URL      : {2}\n    Date & Time      : {3}\n" },
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_OAUTH, "\nAlert {0}\n    OAuth Credentials filter failed.\n    Client IP Address: {1}\n    Request URL      : {2}\n    Date & Time      : {3}\n" },
        { ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_DOS, "\nAlert {0}\n    Denial of Service Protection filter failed.\n    Client IP Address: {1}\n    Request URL      : {2}\n    Date & Time      : {3}\n" },
    	{ ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_NO_FILTER, "\nAlert {0}\n    \n    Client IP Address: {1}\n    Request URL      : {2}\n    Date & Time      : {3}\n" },
      	{ ENTERPRISE_GATEWAY_RULE_VIOLATION_ALERT_BODY_MOBILE_APP, "\nAlert {0}\n    Mobile Application filter failed.\n    Client IP Address: {1}\n    Request URL      : {2}\n    Date & Time      : {3}\n" },
    	
    };
}
