package com.zallador.wsstack.commons.handler.security;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * Stand-in for the web-service stack's handler that loads the Rampart configuration of a
 * message: for a message with Rampart engaged, the configuration properties are set on the
 * message context, where the security handlers read them. By default they are the map held
 * in the message's (or its options') property {@value #RAMPART_CONFIG_PROPERTIES}.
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
}
