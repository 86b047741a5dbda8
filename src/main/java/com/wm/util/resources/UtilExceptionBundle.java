package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the utility classes: reading keys and certificates, and the temporary space.
 */
public class UtilExceptionBundle extends B2BListResourceBundle {
    /**
     * Keys are the message numbers as strings. getContents pairs each key with its text.
     */
    public static final String INVALID_PRIVATE_KEY                 = String.valueOf(1001);
    public static final String INVALID_CERTIFICATE                 = String.valueOf(1002);
    public static final String IO_EXCEPTION_WHILE_READING_KEY_FILE = String.valueOf(1003);
    public static final String TSPACE_FULL                         = String.valueOf(1101);
    public static final String TSPACE_UNKNOWN_RESERVATION          = String.valueOf(1102);

    public String getProdComponent() {
        return "U";
    }

    public int getFacility() {
        return 1;
    }

    public Object[][] getContents() {
        // Returns the shared array itself, so a change made by a caller changes the messages for
        // every user.
        return contents;
    }

    /**
     * TSPACE_FULL takes three arguments in order: bytes requested, bytes in use, and bytes in
     * total.
     */
    static final Object[][] contents = {
        { INVALID_PRIVATE_KEY,                 "The private key is not valid. {0}" },
        { INVALID_CERTIFICATE,                 "The certificate is not valid. {0}" },
        { IO_EXCEPTION_WHILE_READING_KEY_FILE, "Unable to read the key file. {0}" },
        { TSPACE_FULL,                         "Not enough temporary space: {0} bytes requested, {1} of {2} bytes in use." },
        { TSPACE_UNKNOWN_RESERVATION,          "The reservation {0} is not known to the temporary space." },
    };
}
