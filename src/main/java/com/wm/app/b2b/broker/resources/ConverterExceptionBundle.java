/*
 * Defines the message table for errors raised while turning document types into Broker
 * definitions, making them publishable or unpublishable, and locking or creating nodes. Each
 * public constant is a lookup key made from a number. The static contents array pairs every key
 * with a message pattern whose {n} slots the caller fills in. getContents exposes that array, and
 * getFacility tags every message with one fixed facility number. Language variants subclass this
 * class and inherit the same table.
 */
package com.wm.app.b2b.broker.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Keys are strings, so a lookup has to use the text "9001", not the int 9001.
 */
public class ConverterExceptionBundle extends B2BListResourceBundle {
    
    /**
     * String.valueOf turns each code into its decimal text, so 9001 becomes "9001"; each key must
     * stay distinct, or two rows would compete for one lookup.
     */
    public static final String RECORD_ALREADY_EXIST = String.valueOf(9001);
    public static final String INVALID_FIELD_NAME = String.valueOf(9002);
    public static final String CANNOT_GET_RECORD = String.valueOf(9003);
    public static final String NORMAL_RECORD_ALREADY = String.valueOf(9004);
    public static final String EVENT_DESCP_ALREADY = String.valueOf(9005);
    public static final String FOUND_RECUSIVE_RECORD = String.valueOf(9006);

    /**
     * Codes 9007 to 9015 continue the same run with no gaps, so the table covers 9001 through
     * 9015.
     */
    public static final String ENV_FIELD_ALREADY_EXISTS = String.valueOf(9007);
    public static final String INVALID_EVENTTYPE_NAME = String.valueOf(9008);
    public static final String REF_RECORD_NOT_EXIST = String.valueOf(9009);
    public static final String FOUND_DUP_RECORD_NAME = String.valueOf(9010);    
    public static final String MISSING_SCHEMA_REF = String.valueOf(9011); 
    /**
     * {1} comes right after the quoted node name with no separator, so the caller's second
     * argument must carry its own spacing or punctuation.
     */
    public static final String COULD_NOT_LOCK_NODE = String.valueOf(9012);
    /**
     * Takes three arguments (node, user, folder) and puts a newline between the failure and the
     * permission detail.
     */
    public static final String COULD_NOT_CREATE_NODE = String.valueOf(9013);
    /**
     * The _UM keys mirror INVALID_FIELD_NAME and FOUND_DUP_RECORD_NAME for protocol buffer
     * encoding; their {1} names the publishable document type rather than a Broker document type.
     */
    public static final String INVALID_FIELD_NAME_UM = String.valueOf(9014); 
    public static final String FOUND_DUP_RECORD_NAME_UM = String.valueOf(9015);
    
    /**
     * Returns the same fixed number whatever the key, so every message from this bundle reports
     * one facility.
     */
    public int getFacility() {
        return 107;
    }

    /**
     * Returns the static array itself, so every instance and every subclass shares one table.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, pattern}. Doubled apostrophes are MessageFormat's escape for one literal
     * apostrophe, so ''{0}'' with the argument Foo prints 'Foo' and still fills the slot.
     */
    static final Object[][] contents = {
            {
                RECORD_ALREADY_EXIST,
                "Cannot create element ''{0}''; a document type or schema with this name already exists on the Integration Server."
            } , 
            {
                INVALID_FIELD_NAME,
                "Cannot create field ''{0}'' in Broker document type for ''{1}''; this field name is not valid on the Broker.  The Broker will transport the field contents, which will be visible to Integration Server clients only."
            } , 
            {
                CANNOT_GET_RECORD,
                "Cannot retrieve ''{0}''; document type with this name does not exist on the Integration Server."
            } , 
            {
                NORMAL_RECORD_ALREADY,
                "Cannot make ''{0}'' unpublishable; it is not a publishable document type."
            } , 
            {
                EVENT_DESCP_ALREADY,
                "Cannot make ''{0}'' publishable; it is already a publishable document type."
            } , 
            {
                FOUND_RECUSIVE_RECORD,
                "Cannot create field ''{0}'' in Broker document type for ''{1}''; recursive types cannot be represented on the Broker.  The Broker will transport the field contents, which will be visible to Integration Server clients only."
            } , 
            {
                ENV_FIELD_ALREADY_EXISTS,
                "Cannot make ''{0}'' publishable; it contains the field name '_env'."
            } , 
            {
                INVALID_EVENTTYPE_NAME,
                "Cannot make document type ''{0}'' publishable; this name is not valid. "
            } , 
            {
                REF_RECORD_NOT_EXIST,
                "Cannot make ''{0}'' publishable; the referenced document type ''{1}'' does not exist."
            } , 
            {
                FOUND_DUP_RECORD_NAME,
                "Cannot create field ''{0}'' in Broker document type for ''{1}''; field with duplicate names are not permitted on the Broker. "
            },
            {
                MISSING_SCHEMA_REF,
                "SimpleType with the name ''{0}'' does not exist on the Integration Server. "
            }, 
            {
                COULD_NOT_LOCK_NODE,
                "Could not lock node ''{0}''{1}"
            }, 
            {
                COULD_NOT_CREATE_NODE,
                "Could not create node ''{0}''.\nUser ''{1}'' does not have write permission on folder ''{2}''."
            }, 
            {
                INVALID_FIELD_NAME_UM,
                "Cannot create field ''{0}'' in publishable document type ''{1}''; this field name is not valid for use with protocol buffer encoding.  The Universal Messaging provider will transport the field contents, which will be visible to Integration Server clients only."
            },
            {
                FOUND_DUP_RECORD_NAME_UM,
                "Cannot create field ''{0}'' in publishable document type ''{1}''; field with duplicate names are not permitted with protocol buffer encoding. "
            }
    };
    

}
