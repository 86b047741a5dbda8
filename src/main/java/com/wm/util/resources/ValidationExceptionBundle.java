package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of input validation failures.
 */
public class ValidationExceptionBundle extends B2BListResourceBundle {
    /**
     * The key is the message number as a string. {0} names the empty parameter.
     */
    public static final String ERROR_PARAM_EMPTY = String.valueOf(2001);

    public String getProdComponent() {
        return "U";
    }

    public int getFacility() {
        return 2;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { ERROR_PARAM_EMPTY, "The parameter {0} must not be empty." },
    };
}
