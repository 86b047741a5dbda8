/*
 * Builds SOAP fault exceptions whose text comes from the B2B core message bundle, which is loaded
 * once when the class initializes.
 */
package com.wm.app.b2b.ws.security.fabricagent;

import com.webmethods.ws.security.SOAPFaultException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.SOAP;
import com.wm.resources.B2BCoreMsgBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;

public class FabricAgentUtil {
	
    public static final String KEY_VERIFY_ENCRYPT_AUTHIN   = "VERIFY_ENCRYPT_AUTHIN";
    public static final String KEY_SIGN_DECRYPT_AUTHOUT    = "SIGN_DECRYPT_AUTHOUT";

    public static final String B2BCORE_MSG_BUNDLE = B2BCoreMsgBundle.class.getName();
    
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(FabricAgentUtil.B2BCORE_MSG_BUNDLE);

    public static SOAPFaultException createSOAPFaultException(QName faultCode, int code, int facility, Object... messageArgs){
        // The bundle key joins facility and code with a dot, so facility 88 and code 104 look up
        // "88.104", and MessageFormat fills the message's placeholders from messageArgs in order.
        String message = MessageFormat.format(BundleUtil.getString(BUNDLE, facility + "." + code), messageArgs);
        return new SOAPFaultException(faultCode, message, SOAP.getSOAPActor(), null);
    }	
}
