package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.ConnectionMetaData;

/**
 * This class creates the appropriate Consumer for a JMS trigger, based on the
 * trigger's connection alias, the JMS provider, and whether the trigger allows
 * concurrent processing.
 */
class ConsumerFactory {  
  
  /**
   * Creates a Consumer based on the Trigger and its connection alias.
   * 
   * @param alias		The connection alias of the Trigger.
   * @param t				The Trigger for which to create the Consumer.
   * @param tckt		The trigger's ticket.
   * @param tp			The thread pool to use for consuming the messages.
	 * @return	Returns the new Consumer instance.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  static Consumer createConsumer(
  	ConnectionAlias alias,
  	JMSTrigger t,
  	String tckt,
    ControlledConsumerThreadPool tp)
    throws JMSSubsystemException, ResourceUnavailableException {
  	
		// idx ends up holding one of three things: 0 when there is no ticket, the position of the
		// marker (or -1 if absent) when no number follows it, or the number parsed after the
		// marker.
		int idx = 0;
		
		// check to see if this trigger is part of split/join:
		if (tckt != null && tckt.length() > 0) {
			// check for embedded string:
			idx = tckt.lastIndexOf("_WMIS_CONNECTION_ID");
			// The length check ensures at least one character follows the marker, so substring
			// never yields an empty string here.
			if (idx > -1 
				&&	tckt.length() > idx + "_WMIS_CONNECTION_ID".length()) {
				String n = tckt.substring(idx + "_WMIS_CONNECTION_ID".length());
				try {
					// A suffix such as "3" gives idx 3; a suffix like "3x" fails to parse, and idx
					// is left as the marker's position rather than reset to 0.
					idx = Integer.valueOf(n).intValue();
				}	catch (NumberFormatException nfe) {
					// not a number: idx keeps the position found above
				}
			}
		}
		
		// get info about the provider, because there are certain provider-specific
		// consumers to choose from:
		String providerName = null;
		// These stay 0 when metadata is unavailable; only the Broker path passes them on.
		int majorVersion = 0;
		int minorVersion = 0;
		try {
			ConnectionMetaData cmd = alias.getMetaData();
			if (cmd != null) {
				providerName = cmd.getJMSProviderName();
				majorVersion = cmd.getProviderMajorVersion();
				minorVersion = cmd.getProviderMinorVersion();
			}
			
			// providerName is forced to "" on every failure path so the equals checks below never
			// see null.
			if (providerName == null) {
				JournalLogger.logInfo(
						33
					,	134
					,	alias.getName());
				providerName = "";
			}
		}	catch (Exception e) {
			// Any failure reading metadata is logged and tolerated; consumer selection then falls
			// through to the default consumer unless the alias is Broker or Nirvana.
			JournalLogger.logInfo(
					34
				,	134
				,	alias.getName()
				,	e);
			providerName = "";
		}
  	
  	// check to see if we must use an AsynchronousConsumer for this alias:
  	boolean useAsyncListener = Config.getBooleanProperty(
  			false
  		,	"watt.server.jms.demo.useAsyncListener");
  	
  	// Order matters: this setting overrides provider-specific selection, but only for serial
  	// triggers; concurrent triggers continue to the checks below.
  	if (useAsyncListener && !t.allowsConcurrent()) {
  		// the asynchronous listener is only used for triggers that don't allow
  		// concurrent processing:
  		return createDefaultListener(alias, t, tckt, tp, "Asynchronous-Listener");
  	} else if (alias.isBroker()) {
  		return createWmConsumer(alias, t, tckt, tp, majorVersion, minorVersion, idx);
  	} 	else if (alias.isNirvana()) {
      // -1 marks a Nirvana consumer that is not part of a join.
      return createNirvanaConsumer(alias, t, tckt, tp, idx, -1);
    }	else if (providerName.equals("IBM WebSphere MQ")) {
  		return createDefaultConsumer(alias, t, tckt, tp, idx, "WebSphere MQ");
  	}	else if (providerName.equals("BEA Systems, Inc.")) {
  		return createDefaultConsumer(alias, t, tckt, tp, idx, "WebLogic");
  	}	else if (providerName.equals("SonicMQ")) {
  		return createDefaultConsumer(alias, t, tckt, tp, idx, "Sonic MQ");
  	}	else {
  		return createDefaultConsumer(alias, t, tckt, tp, idx, "default");
  	}
  }
  
  /**
   * Create net-new split/join consumers.
   * 
	 * @param alias	Contains the connection information for this Trigger Group.
	 * @param t			Contains the specific trigger properties .
	 * @param tckt	The trigger's ticket.
	 * @param index	Contains the branch index for this request/response.
	 * @param tp		Constrains the number of threads to allocate for consumption.
	 * @return Returns the JMS Consumer instance for this Trigger Group.
	 * @throws JMSSubsystemException   There was an unrecoverable JMS error.
	 * @throws ResourceUnavailableException 
	 * 			 A transient or resource problem occurred.
   */
	static Consumer createSplitJoinConsumers(
		ConnectionAlias alias
	,	JMSTrigger t
	,	String tckt
	,	int index
	,	ControlledConsumerThreadPool tp) 
	throws JMSSubsystemException, ResourceUnavailableException {
	
		// Same ticket parsing as in createConsumer; idx is used only on the Nirvana path, since
		// the other path re-parses the ticket itself.
		int idx = 0;
		
		// check to see if this trigger is part of split/join:
		if (tckt != null && tckt.length() > 0) {
			// check for embedded string:
			idx = tckt.lastIndexOf("_WMIS_CONNECTION_ID");
			if (idx > -1 
				&&	tckt.length() > idx + "_WMIS_CONNECTION_ID".length()) {
				String n = tckt.substring(idx + "_WMIS_CONNECTION_ID".length());
				try {
					idx = Integer.valueOf(n).intValue();
				}	catch (NumberFormatException nfe) {
					// not a number: idx keeps the position found above
				}
			}
		}
		// if the alias is not a nirvana, use legacy consumer:
		if (!alias.isNirvana()) {
	  	// For non-Nirvana aliases the join index is dropped and the usual provider-based selection
	  	// applies.
	  	return createConsumer(alias, t, tckt, tp);
		} else {
  		return createNirvanaConsumer(alias, t, tckt, tp, idx, index);
		} 	
	}
	
  /**
   * Helper to create a Nirvana trigger consumer.
   * 
   * @param alias           The connection alias from which the trigger is consuming.
	 * @param t               The trigger--possibly part of a complicated context.
	 * @param tckt            The unique trigger ticket.
	 * @param tp              The assigned thread pool for this trigger's consumption.
	 * @param tid             The connection index.
	 * @param index           The join index, or -1 when not part of a join.
	 * @return Returns the new Consumer instance.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  private static Consumer createNirvanaConsumer( 
  	ConnectionAlias alias,
  	JMSTrigger t,
  	String tckt,
    ControlledConsumerThreadPool tp, 
    int tid,
    int index) 
    throws JMSSubsystemException, ResourceUnavailableException {
    
  	JournalLogger.logDebugPlus(
  			1, 8
  		,	134
  		,	"Nirvana"
  		,	tckt);    
    ConsumerContextFactory ccf = new NirvanaComplexConsumerContextFactory(alias, t, tckt, index);
    // The choice between concurrent and serial is made by the shared helper, based on the trigger.
    return createConsumer(alias, t, tp, tid, ccf);  
  }
  
  /**
   * Helper to create a webMethods trigger consumer.
   * 
   * @param alias					The connection alias from which the trigger is consuming.
	 * @param t							The trigger--possibly part of a complicated context.
	 * @param tckt						The unique trigger ticket.
	 * @param tp							The assigned thread pool for this trigger's consumption.
	 * @param majorVersion     The JMS provider's major version no.
	 * @param minorVersion     The JMS provider's minor version no.
	 * @param tid             The connection index.
	 * @return Returns the new Consumer instance.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  private static Consumer createWmConsumer( 
  	ConnectionAlias alias,
  	JMSTrigger t,
  	String tckt,
    ControlledConsumerThreadPool tp,
    int majorVersion,
    int minorVersion,
    int tid) 
    throws JMSSubsystemException, ResourceUnavailableException {
    
  	ConsumerContextFactory ccf;
  	// A non-empty ticket selects the complex context factory and is logged in place of the trigger
  	// name.
  	if (tckt != null && tckt.length() > 0) {
  		JournalLogger.logDebugPlus(
  				1, 8
  			,	134
  			,	"webMethods"
  			,	tckt);    
      ccf = new WmComplexConsumerContextFactory(alias, t, tckt);
  	} else {
  		JournalLogger.logDebugPlus(
  				1, 8
  			,	134
  			,	"webMethods"
  			,	t.getName());
  		  		
      ccf = new WmConsumerContextFactory(alias, t);
  	}
  	
    return createConsumer(alias, t, tp, tid, ccf);  
  }
  
  /**
   * Helper to create a "default" trigger consumer.
   * 
   * @param alias					The connection alias from which the trigger is consuming.
	 * @param t							The trigger--possibly part of a complicated context.
	 * @param tckt						The unique trigger ticket.
	 * @param tp							The assigned thread pool for this trigger's consumption.
	 * @param tid             The connection index.
	 * @param logType				Used for logging only--the type of consumer created.
	 * @return Returns the new Consumer instance.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  private static Consumer createDefaultConsumer( 
  	ConnectionAlias alias,
  	JMSTrigger t,
  	String tckt,
    ControlledConsumerThreadPool tp,
    int tid,
    String logType) 
    throws JMSSubsystemException, ResourceUnavailableException {
    
    ConsumerContextFactory ccf;
  	// A non-empty ticket selects the complex factory; the log type is then always "webMethods",
  	// whatever logType was passed.
  	if (tckt != null && tckt.length() > 0) {
  		JournalLogger.logDebugPlus(
  				1, 8
  			,	134
  			,	"webMethods"
  			,	tckt);    
      ccf = new ComplexConsumerContextFactory(alias, t, tckt);
  	} else {
  		JournalLogger.logDebugPlus(
  				1, 8
  			,	134
  			,	logType
  			,	t.getName());
  		  		
      ccf = new ConsumerContextFactory(alias, t);
  	}
	
    return createConsumer(alias, t, tp, tid, ccf);  
  }
  
  /**
   * Helper to create a "default" trigger consumer using a JMS MessageListener.
   * 
   * @param alias					The connection alias from which the trigger is consuming.
	 * @param t							The trigger--possibly part of a complicated context.
	 * @param tckt						The unique trigger ticket.
	 * @param tp							The assigned thread pool for this trigger's consumption.
	 * @param logType				Used for logging only--the type of consumer created.
	 * @return Returns the new Consumer instance.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  private static Consumer createDefaultListener( 
  	ConnectionAlias alias,
  	JMSTrigger t,
  	String tckt,
    ControlledConsumerThreadPool tp,
    String logType) 
    throws JMSSubsystemException, ResourceUnavailableException {
    
    JournalLogger.logInfo(
    		8
    	,	134
    	,	logType
    	,	t.getName());
	  		  		
    // The ticket and thread pool are not used to pick the factory; only the plain factory is used
    // here.
    ConsumerContextFactory ccf = new ConsumerContextFactory(alias, t);
    
    return new AsynchronousConsumer(alias, t, tp, ccf);
  }
  
  /**
   * Create a Consumer with the appropriate ConsumerContext and type of consumer.
   * 
   * @param alias       The connection alias from which the trigger is consuming.
   * @param jmsTrigger  The trigger to consume for.
   * @param tp          The assigned thread pool for this trigger's consumption.
   * @param tid         The connection index.
   * @param ccf         The factory for the consumer's contexts.
   * @return Returns a new Consumer.
	 * @throws JMSSubsystemException	A generic JMS subsystem exception was detected.
	 * @throws ResourceUnavailableException A required resource was unavailable.
   */
  private static Consumer createConsumer(
		ConnectionAlias alias, 
		JMSTrigger jmsTrigger, 
		ControlledConsumerThreadPool tp, 
		int tid,
		ConsumerContextFactory ccf) 
		throws JMSSubsystemException, ResourceUnavailableException {

		Consumer consume;
	  // Only the concurrent consumer receives the connection index; the serial consumer ignores
	  // tid.
	  if (jmsTrigger.allowsConcurrent()) {
	    consume = 
	    	new ConcurrentConsumer(alias, jmsTrigger, tp, ccf, tid);
	  } else {
	    consume = 
	    	new SerialConsumer(alias, jmsTrigger, tp, ccf);
	  }

	  return consume;
	}
}
