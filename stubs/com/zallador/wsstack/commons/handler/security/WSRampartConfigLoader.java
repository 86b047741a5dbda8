package com.zallador.wsstack.commons.handler.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.neethi.Policy;
import org.apache.rampart.RampartMessageData;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.Credential;
import org.apache.ws.security.validate.Validator;

/**
 * Stand-in for the web-service stack's handler that loads the Rampart configuration of a
 * message: for a message with Rampart engaged, the configuration properties are set on the
 * message context, where the security handlers read them. By default they are the map held
 * in the message's (or its options') property {@value #RAMPART_CONFIG_PROPERTIES}.
 * The properties {@code passwordCallbackClass}, {@code policyValidatorCbClass} and {@code user}
 * go into a RampartConfig added to the message's effective policy, which Rampart reads; a
 * {@code USERNAME_TOKEN_VALIDATOR} (a WSS4J Validator class) checks the clear text passwords of
 * user name tokens, which Rampart's security engine asks of the password callback.
 */
public class WSRampartConfigLoader extends AbstractHandler {

	public static final String RAMPART_CONFIG_PROPERTIES = "RAMPART_CONFIG_PROPERTIES";

	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		if (msgContext.isEngaged("rampart")) {
			Map<String, Object> properties = getRampartConfigProperties(msgContext);
			if (properties != null) {
				for (Map.Entry<String, Object> e : properties.entrySet()) {
					msgContext.setProperty(e.getKey(), e.getValue());
				}
				msgContext.setProperty(RAMPART_CONFIG_PROPERTIES, properties);
				configureRampart(msgContext, properties);
			}
		}
		return InvocationResponse.CONTINUE;
	}

	/** The Rampart configuration properties of the message, or null if it has none. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getRampartConfigProperties(MessageContext msgContext) throws AxisFault {
		Object properties = msgContext.getProperty(RAMPART_CONFIG_PROPERTIES);
		return properties instanceof Map ? new HashMap<String, Object>((Map<String, Object>) properties) : null;
	}

	private static void configureRampart(MessageContext msgContext, Map<String, Object> properties) throws AxisFault {
		Policy policy = msgContext.getEffectivePolicy();
		if (policy == null || msgContext.getProperty(RampartMessageData.KEY_RAMPART_POLICY) != null) {
			return;
		}
		RampartConfig config = new RampartConfig();
		config.setPolicyValidatorCbClass((String) properties.get("policyValidatorCbClass"));
		config.setUser((String) properties.get("user"));
		Policy rampart = new Policy();
		rampart.addPolicyComponent(config);
		msgContext.setProperty(RampartMessageData.KEY_RAMPART_POLICY, policy.merge(rampart));
		Object callbackClass = properties.get("passwordCallbackClass");
		if (callbackClass instanceof String) {
			Object validatorClass = properties.get("USERNAME_TOKEN_VALIDATOR");
			try {
				msgContext.setProperty(WSHandlerConstants.PW_CALLBACK_REF, new PasswordCallback(
						(CallbackHandler) Class.forName((String) callbackClass).getDeclaredConstructor().newInstance(),
						validatorClass instanceof String ? (Validator) Class.forName((String) validatorClass)
								.getDeclaredConstructor().newInstance() : null));
			} catch (ReflectiveOperationException e) {
				throw AxisFault.makeFault(e);
			}
		}
	}

	/**
	 * The password callback handed to Rampart: the clear text password of a user name token is
	 * checked by the user name token validator and then returned as the token's own; all other
	 * callbacks go to the configured callback handler.
	 */
	static class PasswordCallback implements CallbackHandler {

		private static final String WSSE = WSConstants.WSSE_NS;

		private final CallbackHandler handler;
		private final Validator validator;

		PasswordCallback(CallbackHandler handler, Validator validator) {
			this.handler = handler;
			this.validator = validator;
		}

		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (Callback callback : callbacks) {
				if (validator != null && callback instanceof WSPasswordCallback
						&& ((WSPasswordCallback) callback).getUsage() == WSPasswordCallback.USERNAME_TOKEN
						&& WSConstants.PASSWORD_TEXT.equals(((WSPasswordCallback) callback).getType())) {
					WSPasswordCallback pwcb = (WSPasswordCallback) callback;
					String password = password(pwcb.getIdentifier());
					try {
						UsernameToken token = new UsernameToken(false,
								DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), WSConstants.PASSWORD_TEXT);
						token.setName(pwcb.getIdentifier());
						token.setPassword(password);
						Credential credential = new Credential();
						credential.setUsernametoken(token);
						validator.validate(credential, pwcb.getRequestData());
					} catch (WSSecurityException | javax.xml.parsers.ParserConfigurationException e) {
						throw new UnsupportedCallbackException(callback, e.getMessage());
					}
					pwcb.setPassword(password);
				} else {
					handler.handle(new Callback[] { callback });
				}
			}
		}

		/** The clear text password of the user's name token in the current message's security header. */
		private static String password(String user) {
			MessageContext msgContext = MessageContext.getCurrentMessageContext();
			SOAPHeader header = msgContext == null ? null : msgContext.getEnvelope().getHeader();
			OMElement security = header == null ? null : header.getFirstChildWithName(new QName(WSSE, "Security"));
			if (security != null) {
				for (Iterator<?> i = security.getChildrenWithName(new QName(WSSE, "UsernameToken")); i.hasNext();) {
					OMElement token = (OMElement) i.next();
					OMElement name = token.getFirstChildWithName(new QName(WSSE, "Username"));
					OMElement password = token.getFirstChildWithName(new QName(WSSE, "Password"));
					if (name != null && password != null && user.equals(name.getText().trim())) {
						return password.getText();
					}
				}
			}
			return null;
		}
	}
}
