/*
 * Supplies the texts of LDAP log and admin messages as a key/text table handed to the base bundle
 * through getContents. Numeric log messages use keys of the form "2.<n>", and the int constants
 * below carry the <n>. Admin-page messages and labels use the String constants as their keys, as
 * they stand. Texts hold numbered placeholders such as {0} that the caller's arguments fill, and
 * locale subclasses such as the English one inherit the whole table.
 */
package com.wm.app.b2b.server.ldap.resources;

import com.wm.util.B2BListResourceBundle;

public class LDAPBundle extends B2BListResourceBundle {

    /**
     * Identifiers reported to the base bundle; the facility number 2 is the same number that
     * starts every "2."-prefixed key in contents.
     */
    public String getProdComponent() { return "S"; }
    public int getFacility() { return 2; }

    /**
     * Returns the shared static table itself, so every instance and subclass answers with the same
     * rows.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Log message numbers: each value is the part after "2." of its key in contents, so
     * LUM_SAVE_ERR, 3, selects "2.3", "Error saving LDAP settings: {0}". A new number needs a
     * matching row in contents.
     */
    public static final int DEBUG = 0;
    public static final int LUM_INITIALIZE = 1;
    public static final int LUM_LOAD_ERR = 2;
    public static final int LUM_SAVE_ERR = 3;
    public static final int LUM_SHUTDOWN = 4;
    public static final int LUM_NOCS = 5;
    /**
     * The upgrade messages take 29 to 32, between the lookup numbers, so a new number must be
     * checked against the whole list rather than taken as one past the last.
     */
    public static final int UPG_START = 29;
    public static final int UPG_FAILED = 30;
    public static final int UPG_SUCCESS = 31;
    public static final int UPG_DELETING = 32;
    public static final int CS_LOOKUP_NE = 6;
    public static final int CS_AMBIG = 7;
    public static final int CS_TIMEOUT = 8;
    public static final int CS_NOCONTEXT = 9;
    public static final int CS_QUERY_NE = 10;
    public static final int CS_BIND_FAILED = 11;
    public static final int CS_NO_GATTR = 13;
    public static final int CS_GQUERY_NE = 14;
    public static final int CS_NOLUM = 15;
    public static final int CS_NOACL = 16;
    public static final int CS_GETPW = 17;
    public static final int CS_STOPW = 18;
    public static final int CS_DELPW = 19;
    public static final int LU_NOLUM = 20;
    public static final int LU_MNOLUM = 21;
    public static final int PC_CONNECT_NE = 22;
    public static final int PC_INIT_NE = 23;
    public static final int PC_CLOSE_NE = 24;
    public static final int LDAP_UNAVAIL = 25;
    public static final int PC_BAD_AUTH = 34;
    public static final int PC_BAD_AUTH_EXPL = 35;
    public static final int LUM_QUERY_USER = 40;
    public static final int LUM_QUERY_GROUP = 41;
    public static final int CS_RETURNING_EMPTY = 42;
    public static final int CS_INVALID_PREFIX = 43;
    public static final int CS_USER_NE = 44;
    public static final int CS_GQUERY_NULL = 45;
    
    /**
     * Selects "2.33", the note that a server restart is needed after system properties change.
     */
    public static final int JNDI_SETSETTINGS = 33;

    /**
     * Keys for admin-page messages, used without the "2." prefix; "25" here is therefore a
     * separate row from "2.25", which LDAP_UNAVAIL selects.
     */
    public static final String LDAP_NO_ACLGRP = "25";
    public static final String LDAP_NO_MAPPINGS = "26";
    public static final String LDAP_NO_FILTER = "27";
    public static final String LDAP_NO_GNATTR = "28";
    public static final String LDAP_CS_AE_OK = "36";
    public static final String LDAP_CS_AE_FAIL = "37";
    public static final String LDAP_TOO_MANY_RESULTS = "38";
    public static final String LDAP_URL_INVALID_CHAR = "39";
    public static final String LDAP_GROUP_NOT_EXIST = "46";
    
    /**
     * Plain labels, not messages, kept in the same table under the keys "50" and "51".
     */
    public static final String GROUP = "50";
    public static final String ROLE = "51";

    /**
     * String.valueOf turns these into the keys "9001" and "9002", well clear of the other numbers.
     */
    public static final String LDAP_E_NOLUM = String.valueOf(9001);
    public static final String LDAP_E_SAVEACLS = String.valueOf(9002);

    /**
     * Each row is a key followed by its text; rows for String constants reference the constant, so
     * that key is defined in one place. Placeholder counts differ per text, e.g. "2.35" needs
     * three arguments for {0}, {1} and {2}, where "2.34" needs two.
     */
    static final Object[][] contents = {
        {"2.0", "[LDAPv2] {0}"},
        {"2.1", "LDAP User Manager started"},
        {"2.2", "Error loading LDAP settings: {0}"},
        {"2.3", "Error saving LDAP settings: {0}"},
        {"2.4", "LDAP User Manager shutdown completed"},
        {"2.5", "LDAP User Manager enabled, but no LDAP directories are configured"},
        
        {"2.40", "Error querying for users : {0}"},
        {"2.41", "Error querying for users : {0}"},
        {"2.42", "Bailing out query as {0} is null or empty."},
        {"2.43", "Bailing out query as DN prefix attribute {0} is not valid. Should contain UID Property. "},
        {"2.44", "Error querying for user(s) on {0} with search root {2}: {3}"},
        
        {"2.29", "Found old LDAP provider.  Attempting automatic configuration for new provider"},
        {"2.30", "While attempting automatic LDAP configuration, some invalid settings were found. It is necessary to complete the configuration manually."},
        {"2.31", "Automatically configuring LDAP for {0}"},
        {"2.32", "Deleting obsolete watt.server.ldap properties and replacing ldap.cnf"},
        {"2.6", "Error looking up user {0}: {1}"},
        {"2.7", "Query returned multiple DNs for a single user with filter ({0}={1})"},
        {"2.8", "Could not get a connection from the pool in the time allowed"},
        {"2.9", "Unable to open a connection to {0}"},
        {"2.10", "Error querying for user {0}: {1}"},
        {"2.11", "Bind failed for user {0}"},
        {"2.13", "Found group {0}, but it contained no attribute {1}"},
        {"2.14", "Error querying for groups on {0} with root {1} and filter {2}: {3}"},
        {"2.45", "Found No Group on quering on {0} with root {1} and filter {2}"},
        {"2.15", "Unable to create ACL mapping: LDAP User Manager not initialized"},
        {"2.16", "Unable to create ACL mapping: ACL {0} not found"},
        {"2.17", "Unable to retrieve password for handle {0}: {1}"},
        {"2.18", "Unable to store password for handle {0}: {1}"},
        {"2.19", "Unable to delete password for handle {0}: {1}"},
        {"2.20", "Unable to check password: LDAP User Manager not initialized"},
        {"2.21", "Unable to check group membership: LDAP User Manager not initialized"},
        {"2.22", "Error opening a connection to {0}: {1}"},
        {"2.25", "LDAP service unavailable {0}: {1}"},
        {"2.23", "Error initializing a connection to {0}: {1}"},
        {"2.24", "Error closing connection to {0}: {1}"},
        {"2.34", "Invalid credentials connecting to {0} as {1}"},
        {"2.35", "Invalid credentials connecting to {0} as {1}: {2}"},
        {"2.33", "System properties changed OK; restart server to reflect changes."},
        {LDAP_NO_ACLGRP, "No ACL specified."},
        {LDAP_NO_MAPPINGS, "No LDAP groups were selected."},
        {LDAP_NO_FILTER, "No filter specified."},
        {LDAP_NO_GNATTR, "No group name attribute specified."},
        {LDAP_CS_AE_OK, "LDAP Directory successfully configured."},
        {LDAP_CS_AE_FAIL, "LDAP Directory configuration failed: {0}"},
        {LDAP_GROUP_NOT_EXIST, "Selected group {0} does not exist."},
        {LDAP_URL_INVALID_CHAR, "Directory url contain invalid charactors. {0}"},
        {GROUP, "Group"},
        {ROLE, "Role"},
        {LDAP_E_NOLUM, "LDAP User Manager not initialized"},
        {LDAP_E_SAVEACLS, "Error saving new ACL Mappings: {0}"},
        {LDAP_TOO_MANY_RESULTS, "Search partially failed!  Server side result limit exceeded - only {0} entries returned"}
    };
}
