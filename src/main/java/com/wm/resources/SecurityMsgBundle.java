package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message texts of the security audit events. ResourceBundle.getBundle loads it under the base
 * name com.wm.resources.SecurityMsgBundle. The keys are the event numbers passed to
 * AuditLogManager.securityLog; text in braces such as {0} is a MessageFormat placeholder filled
 * in with the event's arguments.
 */
public class SecurityMsgBundle extends ListResourceBundle {

    /**
     * The grouping is for readers only and has no effect on lookup. Arguments need not appear in
     * order: "108" puts {1}, the certificate, before {0}, the user, so the event's arguments are
     * user first. "106" and "107" take no arguments; "68" takes the new port, then the old one.
     */
    static final Object[][] contents = {
        // users and groups (AUTHENTICATION)
        { "4",   "User {0} was added." },
        { "14",  "Group {0} was deleted." },
        { "23",  "Group {0} could not be added: {1}" },
        { "30",  "User {0} could not be added: {1}" },
        { "34",  "User {0} was deleted." },
        { "35",  "User {0} was not deleted: the user does not exist or is a built-in user." },
        { "37",  "Group {0} was not deleted: it is a built-in group." },
        { "38",  "Group {0} was added." },
        { "151", "User {0} was authenticated on {1} from {2}." },

        // access control lists (AUTHORIZATION)
        { "21",  "ACL {0} was added or changed." },
        { "25",  "ACL {0} was deleted." },
        { "229", "User {0} was denied access to service {1}." },
        { "231", "Service {0} may not be invoked through port {1}." },
        { "340", "The OAuth access token does not give access to service {0}." },

        // packages and services (PACKAGES)
        { "40",  "Flow service {0} was saved in package {1}." },
        { "41",  "Java service {0} was saved in package {1}." },
        { "276", "Specification {0} was saved in package {1}." },
        { "288", "Service {0} was saved in package {1}." },

        // ports and server settings (PORTS, CONFIG, CONFIGURATION)
        { "68",  "The primary port was changed to {0} (it was {1})." },
        { "148", "The setting {0} was changed to {1}." },
        { "266", "JMS connection alias {0} was created." },
        { "267", "JMS connection alias {0} was deleted." },
        { "268", "JMS connection alias {0} was updated." },
        { "269", "JMS connection alias {0} was enabled." },
        { "270", "JMS connection alias {0} was stopped." },

        // certificate mappings (CERTIFICATES)
        { "81",  "The certificate mapping {0} could not be removed: {1}" },
        { "86",  "The certificate mapping for issuer {0} was removed." },
        { "90",  "The certificate mapping {0} was changed to user {1} for usage {2}." },
        { "106", "A certificate cannot be mapped without a user." },
        { "107", "A user cannot be mapped without a certificate." },
        { "108", "The certificate {1} was mapped to user {0}." },
        { "109", "The certificate could not be mapped: {0}" },

        // outbound passwords (PASSWORDS)
        { "92",  "The outbound password {0} was removed." },
        { "94",  "The outbound password {0} was stored." },

        // cross-site request forgery guard (CSRFGUARD)
        { "304", "Request {0} of user {1} was refused: its CSRF token is missing or invalid." },
    };

    /**
     * Returns the array itself; ListResourceBundle builds its key lookup from it on first use.
     */
    @Override
    protected Object[][] getContents() {
        return contents;
    }
}
