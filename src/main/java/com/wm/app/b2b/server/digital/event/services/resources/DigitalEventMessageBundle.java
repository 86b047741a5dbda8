package com.wm.app.b2b.server.digital.event.services.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message Bundle class for digital event services
 */
public class DigitalEventMessageBundle extends B2BListResourceBundle {

    /**
     * The facility code for this package
     */
    private static final int FAC = 159;

    /**
     * Digital Event Service Initialized
     */
    public static final int DIGITAL_EVENT_SERVICE_INITIALIZED = 1;

    /**
     * Digital Event Service Initialization Failed.
     */
    public static final int DIGITAL_EVENT_SERVICE_UNAVAILABLE = 2;

    /**
     * 9003 - Recursive Document type in Event Type
     */
    public static final int DIGITAL_EVENT_RECURSIVE_DOCUMENT = 9003;

    /**
     * 9004 - Missing Document Type in Event Type
     */
    public static final int DIGITAL_EVENT_MISSING_DOCUMENT = 9004;

    /**
     * 9005 - Digital Event Service Not Initialized.
     */
    public static final int DIGITAL_EVENT_SERVICE_NOT_INITIALIZED = 9005;

    /**
     * 6 - Unknown Field Type in Event Type
     */
    public static final int DES_UNKNOWN_FIELD_TYPE = 6;

    /**
     * 7 - Wrapper Java Type Not supported in Event Type
     */
    public static final int DES_INVALID_JAVA_WRAPPER_TYPE = 7;

    /**
     * 8 - Duplicate field in Event Type
     */
    public static final int DES_DUPLICATE_FIELD = 8;

    /**
     * 9 - Invalid event type field name
     */
    public static final int DES_INVALID_FIELD_NAME = 9;

    /**
     * 9010 - DigitalEventAdapter Repository Exception
     */
    public static final int DIGITAL_EVENT_SERVICE_CREATE_REPO_EXCEPTION = 9010;

    /**
     * 9011 - DigitalEventAdapter EventException
     */
    public static final int DIGITAL_EVENT_SERVICE_CREATE_EVENT_EXCEPTION = 9011;

    /**
     * 12 - Missing document reference in the Event Type
     */
    public static final int DES_MISSING_DOCREF = 12;

    /**
     * This is the catchall message.
     */
    public static final int LOG_MSG = 9999;

    /**
     * Journal keys are the facility code and message number joined by a dot, so this one is
     * "159.1" and the next is "159.2". The key must match the first element of its row in
     * contents, or the message lookup finds nothing.
     */
    public static final String JOURNAL_KEY_DIGITAL_EVENT_SERVICE_INITIALIZED = FAC
            + "." + DIGITAL_EVENT_SERVICE_INITIALIZED;
    /**
     * Built the same way as the key above, giving "159.2".
     */
    public static final String JOURNAL_KEY_DIGITAL_EVENT_SERVICE_UNAVAILABLE = FAC
            + "." + DIGITAL_EVENT_SERVICE_UNAVAILABLE;

    /**
     * This is the catchall message key.
     */
    public static final String JOURNAL_KEY_LOG_MSG = FAC + "." + LOG_MSG;

    /**
     * 9003
     */
    public static final String EXCEPTION_KEY_DIGITAL_EVENT_RECURSIVE_DOCUMENT = DIGITAL_EVENT_RECURSIVE_DOCUMENT
            + "";

    /**
     * 9004
     */
    public static final String EXCEPTION_KEY_DIGITAL_EVENT_MISSING_DOCUMENT = DIGITAL_EVENT_MISSING_DOCUMENT
            + "";

    /**
     * 9005
     */
    public static final String EXCEPTION_KEY_DIGITAL_EVENT_SERVICE_NOT_INITIALIZED = DIGITAL_EVENT_SERVICE_NOT_INITIALIZED
            + "";

    /**
     * 9010
     */
    public static final String EXCEPTION_KEY_DIGITAL_EVENT_CREATE_REPO_EXCEPTION = DIGITAL_EVENT_SERVICE_CREATE_REPO_EXCEPTION
            + "";

    /**
     * 9011
     */
    public static final String EXCEPTION_KEY_DIGITAL_EVENT_CREATE_EVENT_EXCEPTION = DIGITAL_EVENT_SERVICE_CREATE_EVENT_EXCEPTION
            + "";

    /**
     * 6
     */
    public static final String EXCEPTION_KEY_DES_UNKNOWN_FIELD_TYPE = DES_UNKNOWN_FIELD_TYPE
            + "";

    /**
     * 7
     */
    public static final String EXCEPTION_KEY_DES_INVALID_JAVA_WRAPPER_TYPE = DES_INVALID_JAVA_WRAPPER_TYPE
            + "";

    /**
     * 8
     */
    public static final String EXCEPTION_KEY_DES_DUPLICATE_FIELD = DES_DUPLICATE_FIELD
            + "";

    /**
     * 9
     */
    public static final String EXCEPTION_KEY_DES_INVALID_FIELD_NAME = DES_INVALID_FIELD_NAME
            + "";

    /**
     * 12
     */
    public static final String EXCEPTION_KEY_DES_MISSING_DOCREF = DES_MISSING_DOCREF
            + "";

    /**
     * {@inheritDoc}
     */
    protected Object[][] getContents() {
        // The table is static and shared by every instance, so callers must not modify the
        // returned array.
        return contents;
    }

    /**
     * Overridden to return the facility code assigned to this component.
     */
    public int getFacility() {
        // Every journal key in this bundle is prefixed with this value. Changing it changes every
        // key unless the contents table is rebuilt from the same constants, which it is here.
        return FAC;
    }

    /**
     * {@inheritDoc}
     */
    public String getProdComponent() {
        // The component code is a fixed literal and is not derived from the facility code.
        return "S";
    }

    /**
     * Library messages.
     */
    static final Object[][] contents = {

            { JOURNAL_KEY_DIGITAL_EVENT_SERVICE_INITIALIZED,
                    "Digital Event Services Initialized." },
            { JOURNAL_KEY_DIGITAL_EVENT_SERVICE_UNAVAILABLE,
                    "Digital Event Services are not available." },

            // Message 6: Indicates a field is dropped from the event type due to
            // unknown field type
            // Cause: This indicates that a field has been dropped from the event
            // type because the field type is unknown.
            // Mitigation: Make sure the field type is known to IS.
            { EXCEPTION_KEY_DES_UNKNOWN_FIELD_TYPE,
                    "Field:{0} dropped from Digital Event Type - Unknown Field Type:{1}" },

            // Message 7: Indicates a field is dropped from the event type due to
            // wrapper java type not supported
            // Cause: This indicates that a field has been dropped from the event
            // type because the wrapper java type is not supported.
            // Mitigation: Make sure the wrapper java type is supported by
            // Digital Event Services.
            { EXCEPTION_KEY_DES_INVALID_JAVA_WRAPPER_TYPE,
                    "Field:{0} dropped from Digital Event Type - Java Wrapper Type is not supported:{1}" },

            // Message 8: Indicates a field is dropped from the event type due to
            // duplicate field
            // Cause: This indicates that a field has been dropped from the event
            // type because the field name is duplicated.
            // Mitigation: Make sure duplicate field names do not exist in the same
            // level.
            { EXCEPTION_KEY_DES_DUPLICATE_FIELD,
                    "Field:{0} dropped from Digital Event Type - Duplicate fields not supported" },

            // Message 9: Indicates a field is dropped from the event type due to
            // invalid field name
            // Cause: This indicates that a field has been dropped from the event
            // type because the field name is invalid.
            // Mitigation: Make sure the field names do not contain spaces, "." or
            // punctuations.
            { EXCEPTION_KEY_DES_INVALID_FIELD_NAME,
                    "Field:{0} dropped from Digital Event Type - Invalid field name" },

            { EXCEPTION_KEY_DIGITAL_EVENT_SERVICE_NOT_INITIALIZED,
                    "Create Digital Event Type:{0} failed- Digital Event Services were not initialized." },

            // Message 9004: Indicates the event type cannot be created because
            // of missing document type in the event type
            // Cause: This indicates that the event type cannot be created because
            // of missing document type in the event type.
            // Mitigation: Make sure all the document types in the event type must
            // exist in IS.
            { EXCEPTION_KEY_DIGITAL_EVENT_MISSING_DOCUMENT,
                    "Create Digital Event Type:{0} failed - Missing Document Type :{0}." },

            // Message 9003: Indicates the event type cannot be created because of
            // recursive document type in the event type
            // Cause: This indicates that the event type cannot be created because
            // of recursive document type in the event type
            // Mitigation: Make sure none of the document type in the event type
            // is recursive
            { EXCEPTION_KEY_DIGITAL_EVENT_RECURSIVE_DOCUMENT,
                    "Create Digital Event Type:{0} failed - Digital Event Services do not support recursive document types." },

            // Message 9010: Indicates an unexpected error occurred while creating
            // the event type
            // Cause: This indicates that an unexpected error occurred while
            // creating the event type
            // Mitigation: Check the IS.log for more information. Make sure event
            // store-services are running.
            { EXCEPTION_KEY_DIGITAL_EVENT_CREATE_REPO_EXCEPTION,
                    "Create Digital Event Type:{0} failed - Repository Exception:{1}." },

            // Message 9011: Indicates an unexpected error occurred while creating
            // the event type
            // Cause: This indicates that an unexpected error occurred while
            // creating the event type
            // Mitigation: Check the IS.log for more information. Make sure event
            // store-services are running.
            { EXCEPTION_KEY_DIGITAL_EVENT_CREATE_EVENT_EXCEPTION,
                    "Create Digital Event Type:{0} failed - EventException:{1}." },

            // Message 12: Indicates a field is dropped from the event type due
            // to missing document reference
            { EXCEPTION_KEY_DES_MISSING_DOCREF,
                    "Field:{0} dropped from Digital Event Type - Document reference does not exist:{1}" },

            // Message 9999: Generic error message for Event Services
            // Cause: This indicates that an unexpected error occurred
            // Mitigation: Check the IS.log for more information. Check if store-services
            // are running.
            { JOURNAL_KEY_LOG_MSG, "{0}" }, };
}
