package com.wm.lang.websvc;

import javax.xml.namespace.QName;

/**
 * The WS-Addressing namespaces and the attribute names that carry an operation's action in a
 * WSDL, for the submission and final (1.0) versions.
 */
public interface WSAddressingConstants
{
    /**
     * Namespaces for the submission and 1.0 message headers. A WSDL marks an operation's action
     * with an Action attribute in the wsaw or the wsam namespace.
     */
    public static final String WSA_NS_SUBMISSION = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String WSA_NS_FINAL = "http://www.w3.org/2005/08/addressing";
    public static final String WSAW_NS_FINAL = "http://www.w3.org/2006/05/addressing/wsdl";
    public static final String WSAM_NS_FINAL = "http://www.w3.org/2007/05/addressing/metadata";

    public static final QName WSA_ACTION_SUBMISSION = new QName(WSA_NS_SUBMISSION, "Action");
    public static final QName WSA_ACTION_FINAL = new QName(WSA_NS_FINAL, "Action");
    public static final QName WSA_WSDL_ACTION_FINAL = new QName(WSAW_NS_FINAL, "Action");
    public static final QName WSA_METADATA_ACTION_FINAL = new QName(WSAM_NS_FINAL, "Action");
}
