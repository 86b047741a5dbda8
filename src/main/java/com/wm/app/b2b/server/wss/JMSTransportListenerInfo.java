/*
 * Builds the JMS addressing details for a web service endpoint from a JMS WS endpoint alias. It
 * resolves the alias's trigger, takes that trigger's first destination, and looks up the trigger's
 * connection alias to choose the lookup variant. For a JNDI alias it copies the connection
 * factory, initial context factory, provider URL and other JNDI properties; otherwise it picks
 * topic or queue from the destination type. Delivery mode, priority, time to live and reply-to
 * come straight from the endpoint. Any missing piece throws AxisFault instead of leaving a
 * half-filled object.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.lang.websvc.JMSTransportInfo;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.axis2.AxisFault;

/**
 * JMSTransportListenerInfo class encapsulates the JMS specific information
 * necessary to access the JMS Provider through a specific endpoint.
 *
 */

public class JMSTransportListenerInfo extends JMSTransportInfo {
	
	/**
	 * Creates a JMSTransportListenerInfo object from the endpoint data. 
	 *
	 * @param endpoint JMSEndpointInfo
	 * @throws AxisFault if the endpoint data is missing or incomplete
	 */
    public JMSTransportListenerInfo(WSEndpoint.JMSEndpointInfo endpoint) throws AxisFault {
    	
    	// A null endpoint or an empty trigger name fails before any JMS subsystem lookup is made.
    	if (endpoint == null) {
    		throw new AxisFault("Unable to create JMSTransportInfo. Missing JMS WS-Endpoint data");
    	}
    	
    	if (endpoint.getJmsTriggerName() == null || endpoint.getJmsTriggerName().length() < 1) {
    		throw new AxisFault("Unable to create JMSTransportInfo. Missing required input from endpoint alias: jmsTriggerName");    		
    	}
    	
    	JMSTriggerFacade triggerFacade;
		try {
			triggerFacade = new JMSTriggerFacade(endpoint.getJmsTriggerName());
		} catch(JMSSubsystemException jmse) {
			// The subsystem exception is replaced by an AxisFault that names the trigger which
			// could not be found.
			throw new AxisFault("Unable to create JMSTransportInfo. No trigger found with name: '"  +  endpoint.getJmsTriggerName() + "'");
		}
		
		// get destination
		int destinationType = 0;
		// Only the first destination/filter pair is used, and any later pairs of the trigger are
		// ignored; when the list is null or empty, the check below faults if destinationName is
		// null or empty.
		ArrayList<JMSDestinationFilterPair> dest = triggerFacade.getDestinationFilterPairs();
		if (dest != null && dest.size()>0) {
			JMSDestinationFilterPair d = dest.get(0);
			destinationName = dest.get(0).getDestinationName();
			destinationType = d.getDestinationType();
		}
    	if (destinationName == null || destinationName.length() < 1) {
    		throw new AxisFault("Unable to create JMSTransportInfo. No destination found for trigger: '"  +  endpoint.getJmsTriggerName() + "'");    		
    	}
    	
    	// get JMS connection alias. If it's a JNDI connection alias, copy relavent details also
        jmsConnectionAliasName = triggerFacade.getAliasName();
        ConnectionAlias alias;
		try {
			alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(jmsConnectionAliasName);
		} catch (JMSSubsystemException jmse) {
			throw new AxisFault("Unable to create JMSTransportInfo. Error retrieving JMS Connection Alias: " + jmse);
		}
    	// The lookup variant is chosen here; the reply URI builder and the request URI check in
    	// JMSMessageConsumer both use jndi, queue and topic.
    	if (alias instanceof JNDIConnectionAlias){
    		lookupVariant = "jndi";
    		jndiConnectionFactoryName = ((JNDIConnectionAlias)alias).getConnectionFactoryName(); 
    		Properties jndiProperties =  ((JNDIConnectionAlias)alias).getJNDIProperties();
    		if (jndiProperties != null && !jndiProperties.isEmpty()) {
    			String[] keys = new String[jndiProperties.size()];
    			jndiProperties.keySet().toArray(keys);
    			// Credentials, principal, description and null keys are never copied. Unrecognized
    			// keys are stored with a "jndi-" prefix, so a key "a.b" becomes "jndi-a.b". The
    			// map is only created when the first such key appears, so it stays null otherwise.
    			for (int i=0;i<keys.length;i++) {
    				if ("java.naming.factory.initial".equals(keys[i])) {
    					jndiInitialContextFactory = jndiProperties.getProperty(keys[i]);
    		    	} else if ("java.naming.provider.url".equals(keys[i])) {
    					jndiURL = jndiProperties.getProperty(keys[i]);
    		    	} else if ("is.jndiAlias.description".equals(keys[i]) ||
    		    			"java.naming.security.credentials".equals(keys[i]) ||
    		    			"java.naming.security.principal".equals(keys[i]) ||
    		    			keys[i] == null) {
    		    		// don't do anything
    		    	} else {
    		    		if (otherJndiProperties == null) {
    		    			otherJndiProperties = new HashMap<String,String>();
    		    		}
    		    		otherJndiProperties.put("jndi-" + keys[i], jndiProperties.getProperty(keys[i]));
    		    	}
    			}
    		}
    	} else {
    		// A destination type of 1 gives "topic"; every other value gives "queue".
    		if ( destinationType == 1)
    			lookupVariant = "topic";
    		else
    			lookupVariant = "queue";
    	}
    	
    	// get delivery mode
    	setDeliveryMode(endpoint.getDeliveryMode());
    	
    	// get priority
    	setPriority(endpoint.getPriority());
    	
    	// get timeToLive
    	setTimeToLive(endpoint.getTimeToLive());
    	
    	// Reply-to is set only for a non-empty name; a type of "topic" in any letter case uses the
    	// topic setter, and any other type, including null, uses setReplyToName.
    	if (endpoint.getReplyToName() != null && endpoint.getReplyToName().length() > 0) {    		
    		if ("topic".equalsIgnoreCase(endpoint.getReplyToType())) {
    			setTopicReplyToName(endpoint.getReplyToName());
    		} else {
    			setReplyToName(endpoint.getReplyToName());
    		}
    	}
    }
}
