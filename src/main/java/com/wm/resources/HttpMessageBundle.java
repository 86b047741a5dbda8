/*
 * Maps HTTP-related message numbers to short English texts for ResourceBundle lookups. The public
 * String constants serve both as the table keys and as names callers can use to look messages up,
 * so a key and its constant cannot drift apart. Most values are fixed phrases; only
 * URLALIAS_ALREADY_REGISTERED carries {0} and {1} placeholders.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * This class contains the HTTP message numbers and short descriptions.
 */
public class HttpMessageBundle extends ListResourceBundle {

    /**
     * Keys are bare numbers with no facility prefix, and each constant's value is the exact key
     * string stored in contents below.
     */
    public static final String SERVER_ERROR_OCCURRED       = "1";
    public static final String INVALID_SESSION_ID          = "2";
    public static final String IS_QUIESCED                 = "3";
    public static final String REACHED_CLIENT_LIMIT        = "4";
    public static final String UNKNOWN_SERVICE             = "5";
    public static final String SERVICE_ERROR               = "6";
    /**
     * Numbering skips "7" here and "14" before LENGTH_REQUIRED, so neither of those keys resolves
     * in this bundle.
     */
    public static final String NOT_IMPLEMENTED             = "8";
    public static final String NO_SUCH_OBJECT              = "9";
    public static final String OBJECT_NOT_FOUND            = "10";
    public static final String DIRECTORY_REDIRECT          = "11";
    public static final String ACCESS_FORBIDDEN            = "12";
    public static final String ACCESS_DENIED               = "13";
    public static final String LENGTH_REQUIRED             = "15";
    public static final String CONTINUE                    = "16";
    public static final String SERVICE_UNAVAILABLE         = "17";
    /**
     * Its text takes the alias as {0} and the path it is already registered for as {1}.
     */
    public static final String URLALIAS_ALREADY_REGISTERED = "18";
    public static final String URLALIAS_ADD_FAIL           = "19";
    /**
     * This text and its alias neighbours end with a space, so anything appended directly after
     * them stays separated from the message.
     */
    public static final String URLALIAS_ADD                = "20";
    public static final String URLALIAS_EDIT_FAIL          = "21";
    public static final String URLALIAS_EDIT               = "22";
    public static final String URLALIAS_DELETE             = "23";
    public static final String BAD_REQUEST                 = "24";
    public static final String FORBIDDEN_ON_PORT           = "25";
    public static final String EXPECTATION_FAILED          = "26";
    public static final String METHOD_NOT_ALLOWED          = "27";
    public static final String INTERNAL_SERVER_ERROR       = "28";
    public static final String CSRF_ATTACK                 = "29";
    public static final String INVALID_INPUT               = "30";

    /**
     * Rows reference the constants rather than literals, so changing a key means changing only its
     * constant. The trailing comma after the last row is legal Java and adds no entry.
     */
    static final Object [][] contents = {
        { SERVER_ERROR_OCCURRED, "Server error occurred" },
        { INVALID_SESSION_ID, "Invalid Session ID or Session Expired" },
        { IS_QUIESCED, "Server is not accepting new requests at this time" },
        { REACHED_CLIENT_LIMIT, "Server has reached client limit" },
        { UNKNOWN_SERVICE, "Unknown Service" },
        { SERVICE_ERROR, "Service Error" },

        { NOT_IMPLEMENTED, "Not Implemented" },
        { NO_SUCH_OBJECT, "No such object" },
        { OBJECT_NOT_FOUND, "Object Not Found" },
        { DIRECTORY_REDIRECT, "Directory Redirect" },
        { ACCESS_FORBIDDEN, "Access Forbidden" },
        { ACCESS_DENIED, "Access Denied" },
        { LENGTH_REQUIRED, "Length Required" },
        { CONTINUE, "Continue" },
        { SERVICE_UNAVAILABLE, "Service Unavailable" },

        { URLALIAS_ALREADY_REGISTERED, "HTTP URL alias registration failed. \"{0}\" is already registered as an alias for the path: {1}" },
        { URLALIAS_ADD_FAIL, "Alias add failed. " },
        { URLALIAS_ADD, "Added URL alias " },
        { URLALIAS_EDIT_FAIL, "Alias edit failed. " },
        { URLALIAS_EDIT, "Updated URL alias " },
        { URLALIAS_DELETE, "Deleted URL alias " },
        { BAD_REQUEST, "Bad Request" },
        { FORBIDDEN_ON_PORT, "Forbidden on this port" },
        { EXPECTATION_FAILED, "Expectation Failed" },
        { METHOD_NOT_ALLOWED, "Method Not Allowed" },
        { INTERNAL_SERVER_ERROR, "Internal Server Error" },
        { CSRF_ATTACK, "Access Denied. Invalid CSRF secure token." },
        { INVALID_INPUT, "Invalid input." },
    };

    /**
     * ListResourceBundle reads this once, on the first lookup. HttpMessageBundle_en inherits it
     * unchanged, so English lookups get this same table.
     */
    @Override
    protected Object [][] getContents() {
        return contents;
    }
}
