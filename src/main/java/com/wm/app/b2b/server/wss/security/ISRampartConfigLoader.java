package com.wm.app.b2b.server.wss.security;

import com.zallador.wsstack.commons.handler.security.WSRampartConfigLoader;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.lang.ns.NSWSDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;

/**
 * This class is used as a substitute for {@link WSRampartConfigLoader} which typically
 * provides rampart configuration properties based on binding. 
 * 
 * On the client side, the properties come from the super class.
 * On the server side, without a web service descriptor, the super class properties
 * are used with the IS username token validator added;
 * otherwise the server side properties are resolved through WSSecurityUtil.
 * In case of any error, it will throw the AxisFault.
 *     
 * @see WSRampartConfigLoader
 *
 */
public class ISRampartConfigLoader extends WSRampartConfigLoader {
	
	@Override
	public Handler.InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		// Set the current message context so that later handlers can access it
		NSWSDescriptor wsd = WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(msgContext));
		// The crypto classes and PasswordCallbackHandler read the current message context, which
		// is set only when rampart is engaged and a descriptor exists.
		if (msgContext.isEngaged("rampart") && wsd != null) {
			MessageContext.setCurrentMessageContext(msgContext);
		}
		boolean isHandlingAsynchronousResponse = ISAddressingHelper.isHandlingAsynchronousResponse(msgContext);
		if (msgContext.isEngaged("rampart") && isHandlingAsynchronousResponse) {
			try {
				// Only for asynchronous responses, and before super.invoke; no endpoint is passed
				// for them.
				WSSecurityUtil.applySecurityConfiguration(new WSStackUtils.PropertyAccessor(msgContext.getOptions()), 
						null, // no endpoint for an outbound asynchronous response
						wsd,
						WSSecurityUtil.fetchEndpointAlias(msgContext),
						isHandlingAsynchronousResponse);
			}
			catch (Exception e) {
				// throw AxisFault on this message
				throw new AxisFault(msgContext.isSOAP11() ? SOAP11Constants.QNAME_RECEIVER_FAULTCODE : SOAP12Constants.QNAME_RECEIVER_FAULTCODE, e.getLocalizedMessage(), e);
			}
		}
		return super.invoke(msgContext);
	}
	
	@Override
	public Map<String, Object> getRampartConfigProperties(MessageContext msgContext) throws AxisFault {
		
		// May stay null when the client-side super returns null.
		Map<String, Object> rampartConfigProperties = null;
		if (!msgContext.isServerSide()) {
			rampartConfigProperties = super.getRampartConfigProperties(msgContext);
		}
		else if (WSStackUtils.getNSWSDescriptor(new WSStackUtils.PropertyAccessor(msgContext)) == null) {
			// Without a descriptor the super properties are kept, created empty if missing, and
			// the IS username token validator is added.
			rampartConfigProperties = super.getRampartConfigProperties(msgContext);
			if (rampartConfigProperties == null) {
				rampartConfigProperties = new HashMap<String, Object>();
			}
			rampartConfigProperties.put("USERNAME_TOKEN_VALIDATOR", ISUsernameTokenValidator.class.getName());
		}
		else {
			// Errors become a receiver fault in the message's SOAP version.
			try {
				rampartConfigProperties = WSSecurityUtil.getServerSideRampartConfigProperties(msgContext);
			} catch (LocalizedWSSecurityException wsse) {
				// throw AxisFault on this message
				
				throw new AxisFault(msgContext.isSOAP11() ? SOAP11Constants.QNAME_RECEIVER_FAULTCODE : SOAP12Constants.QNAME_RECEIVER_FAULTCODE, wsse.getLocalizedMessage(), wsse);
			}
		}
		return rampartConfigProperties;
	}
}
