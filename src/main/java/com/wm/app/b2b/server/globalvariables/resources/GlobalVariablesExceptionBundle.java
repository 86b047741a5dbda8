/*
 * Holds the message table for global variable errors. Each public constant is a numeric code
 * turned into a string by String.valueOf, and getContents hands the code-to-text pairs to the
 * B2BListResourceBundle base. GlobalVariablesException is given this class as its bundle class.
 */
package com.wm.app.b2b.server.globalvariables.resources;

import com.wm.util.B2BListResourceBundle;

public class GlobalVariablesExceptionBundle extends B2BListResourceBundle {
    public static final String ERROR_KEY_NULL = String.valueOf(9001);
    
    public static final String ERROR_VALUE_NULL = String.valueOf(9002);

    public static final String ERROR_GL_ALREADY_EXISTS = String.valueOf(9003);

    public static final String ERROR_GL_DOES_NOT_EXIST = String.valueOf(9004);
    
    public static final String ERROR_INVALID_CHARS = String.valueOf(9005);

    public static final String ERROR_KEY_LENGTH = String.valueOf(9006);
    
    public static final String ERROR_VALUE_LENGTH = String.valueOf(9007);
    
    public static final String ERROR_SECURE_NOT_EDITABLE = String.valueOf(9008);

    /**
     * Each row pairs a code with its English text, and {0} is filled from the exception's argument
     * array. GlobalVariablesManager sets that argument to the variable key, or, for invalid
     * characters, to the list of forbidden symbols. The 255 limits stated here must match the
     * checks in validateKeyValueLength.
     */
    static final Object contents[][] = {
     /* Error Message Codes   Translatable Text */      
            {ERROR_KEY_NULL,"Key cannot be empty."},
            {ERROR_VALUE_NULL,"Value cannot be empty."},            
            {ERROR_GL_ALREADY_EXISTS,"Global variable {0} already exists."},
            {ERROR_GL_DOES_NOT_EXIST,"Global variable {0} does not exist."},
            {ERROR_INVALID_CHARS,"Global Variable key cannot contain any of these characters:{0}"},
            {ERROR_KEY_LENGTH,"Global variable key cannot exceed 255 characters."},
            {ERROR_VALUE_LENGTH,"Global variable value cannot exceed 255 characters."},
            {ERROR_SECURE_NOT_EDITABLE,"The value of the 'isSecure' field of a global variable cannot be edited."}
    };

    public GlobalVariablesExceptionBundle() {
    }

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 146;
    }

    public Object[][] getContents() {
        return contents;
    }
}
