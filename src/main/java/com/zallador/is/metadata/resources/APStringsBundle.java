/*
 * Supplies display strings for asset types and status words as a ListResourceBundle. Each constant
 * is both the lookup key and its default English text, so CONTENTS maps every key to itself. A
 * locale subclass can replace the value while callers keep using the same constant as the key.
 * When a locale subclass lacks a key, ResourceBundle lookup falls back to this base class.
 */
package com.zallador.is.metadata.resources;

import java.util.ListResourceBundle;

public class APStringsBundle extends ListResourceBundle
{
	/**
	 * These constants are keys as well as text. Editing one changes the key, so a translated
	 * bundle still keyed by the old text would no longer match it.
	 */
	public final static String ADAPTER_CONNECTION = "Adapter Connection";
	public final static String ADAPTER_SERVICE = "Adapter Service";
	public final static String ADAPTER_NOTIFICATION = "Adapter Notification";
	public final static String ADAPTER_LISTENER = "Adapter Listener";
    public final static String BLAZE_RULE_SERVICE = "Blaze Rule Service";
    public final static String COMPLETE = "complete";
    public final static String COUNTED = "counted";
    public final static String COUNTING = "counting";
    public final static String C_SERVICE = "C Service";
    public final static String DELETING = "deleting";
    public final static String DOCUMENT_TYPE = "Document Type";
    public final static String DOCUMENT_TYPE_REFERENCE = "Document Type Reference";
    public final static String DOT_NET_SERVICE = "dotNet Service";
    public final static String ERROR = "error";
    public final static String EXTRACTING = "extracting";
    public final static String FIELD = "Field";
    public final static String FLOW_SERVICE = "Flow Service";
    public final static String FOLDER = "Folder";
    public final static String INTEGRATION_SERVER = "Integration Server";
    public final static String IS_ASSETS = "IS Assets";
    public final static String JAVA_SERVICE = "Java Service";
    public final static String MAINFRAME_3270 = "Mainframe 3270";
    public final static String MAINFRAME_POOL = "Mainframe Pool";
    public final static String MAINFRAME_TRANS = "Mainframe Trans";
    public final static String NONE = "none";
    public final static String NO_RECENT = "no recent";
    public final static String PACKAGE = "Package";
    public final static String PUBLISHING = "publishing";
    public final static String RETRACTING = "retracting";
    public final static String RULE = "Rule";
    public final static String SPECIFICATION = "Specification";
    public final static String STARTING = "starting";
    public final static String TN_ASSETS = "TN Assets";
    public final static String TN_DOCUMENT = "TN Document";
    public final static String TN_DOCUMENT_ATTRIBUTE = "TN Document Attribute";
    public final static String TN_EXTENDED_FIELD = "TN Extended Field";
    public final static String TN_PROFILE = "TN Profile";
    public final static String WEB_SERVICE_CONNECTOR = "Web Service Connector";
    public final static String XSLT_SERVICE = "XSLT Service";
    
    /**
     * Each row pairs a constant with itself. A constant left out of this table has no entry, and
     * getString then throws MissingResourceException for it. Row order has no effect on lookup.
     */
    static private final Object[][] CONTENTS =
    {
        
        { ADAPTER_CONNECTION, ADAPTER_CONNECTION },
        { ADAPTER_SERVICE, ADAPTER_SERVICE },
        { ADAPTER_NOTIFICATION, ADAPTER_NOTIFICATION},
        { ADAPTER_LISTENER, ADAPTER_LISTENER},
        { BLAZE_RULE_SERVICE, BLAZE_RULE_SERVICE },
        { COMPLETE, COMPLETE},
        { COUNTED, COUNTED},
        { COUNTING, COUNTING},
        { C_SERVICE, C_SERVICE},
        { DELETING, DELETING},
        { DOCUMENT_TYPE, DOCUMENT_TYPE},
        { DOCUMENT_TYPE_REFERENCE, DOCUMENT_TYPE_REFERENCE},
        { DOT_NET_SERVICE, DOT_NET_SERVICE},
        { ERROR, ERROR},
        { EXTRACTING, EXTRACTING},
        { FIELD, FIELD},
        { FLOW_SERVICE, FLOW_SERVICE},
        { FOLDER, FOLDER},
        { INTEGRATION_SERVER, INTEGRATION_SERVER},
        { IS_ASSETS, IS_ASSETS},
        { JAVA_SERVICE, JAVA_SERVICE},
        { MAINFRAME_3270, MAINFRAME_3270},
        { MAINFRAME_POOL, MAINFRAME_POOL},
        { MAINFRAME_TRANS, MAINFRAME_TRANS},
        { NONE, NONE},
        { NO_RECENT, NO_RECENT},
        { PACKAGE, PACKAGE},
        { PUBLISHING, PUBLISHING},
        { RETRACTING, RETRACTING},
        { RULE, RULE},
        { SPECIFICATION, SPECIFICATION},
        { STARTING, STARTING},
        { TN_ASSETS, TN_ASSETS},
        { TN_DOCUMENT, TN_DOCUMENT},
        { TN_DOCUMENT_ATTRIBUTE, TN_DOCUMENT_ATTRIBUTE},
        { TN_EXTENDED_FIELD, TN_EXTENDED_FIELD},
        { TN_PROFILE, TN_PROFILE},
        { WEB_SERVICE_CONNECTOR, WEB_SERVICE_CONNECTOR},
        { XSLT_SERVICE, XSLT_SERVICE}
        
    };

    /**
     * ListResourceBundle builds its key lookup from this array. Keys and values must be non-null,
     * which the String constants satisfy.
     */
    @Override
    public Object[][] getContents()
    {
        return CONTENTS;
    }

}
