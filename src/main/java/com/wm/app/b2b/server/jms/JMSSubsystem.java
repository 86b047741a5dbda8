/*
 * Lazily created singleton that holds the JMS subsystem's shared objects. Its constructor builds
 * the client-side queue factory and admin and sets JVM system properties for the JMS client.
 * startUp registers the quiesce handler, creates the runtime and trigger configurations, and
 * registers the resource resolver. The getters for those configurations return null until startUp
 * runs, and shutdown needs the runtime configuration, so startUp must come first.
 */
package com.wm.app.b2b.server.jms;

import com.pcbsys.nirvana.nJMS.Constants;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.JMSQuiesceHandler;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;

/**
 * Interface between JMS Subsystem and host server.
 */
public class JMSSubsystem 
{
    private static JMSSubsystem _singleton;
	private RuntimeConfiguration _runtimeConfiguration;
	private JMSTriggerConfiguration _jmsTriggerConfiguration;	
	private ClientSideQueueFactory  _csqFactory;
	private ClientSideQueueAdmin    _csqAdmin;
	
	//Enables wmjms client ID sharing unless the property turns it off
	
	private static final boolean WMJMS_CLIENT_ID_SHARING = Config.getBooleanProperty(true, "watt.server.jms.trigger.wmjms.clientIDSharing");
	/**
	 * Read directly from the JVM system properties; null means the client log level and file are
	 * left unset.
	 */
	private static final String WMJMS_CLIENT_LOGGING_LEVEL = System.getProperty("watt.server.jms.wmjmsclient.log.level");
	private JMSSubsystem () {
       try {
           // If the factory constructor throws, both fields stay null; if only the admin throws,
           // the factory is kept and the admin is null.
           _csqFactory	   = new ClientSideQueueFactory ();
           _csqAdmin	   = new ClientSideQueueAdmin ();
       } catch (Exception ex) {
    	   JournalLogger.logCritical(19, 134, ex);
       }

       // enable exception listener for resource exceptions
       System.setProperty("activateExceptionListener","true");
        /**
         * Default the sync-send property to true unless it is already set.
         */
       if (System.getProperty("nirvana.syncSendPersistent") == null) {
     	    // Set only when absent, so a value given on the command line wins; the same rule holds
     	    // for the URL property below.
     	    System.setProperty("nirvana.syncSendPersistent", "true"); 
       }	
       try {
		   // Throwable is caught so that a client library lacking this method does not abort
		   // construction; it only logs a warning.
		   Constants.setEnableSharedDurable(true);
       } catch (Throwable t) {
          JournalLogger.logWarning(998, 134, "Shared Durable API not available in this version of Nirvana");
       }
      
       //Configure JMS client to not use system properties for variable url elements.
       if (System.getProperty("nirvana.provider.urlpref.sysprops") == null) {
     	    System.setProperty("nirvana.provider.urlpref.sysprops", "N"); 
       }
              
       if (WMJMS_CLIENT_ID_SHARING) {
           // The property is only ever set to true; when sharing is turned off, any value already
           // present stays as it is.
           System.setProperty("com.webmethods.jms.clientIDSharing", "true");           

	   }
              
       if ( WMJMS_CLIENT_LOGGING_LEVEL != null ) {
           // Client logging is set up only if the server log directory exists, is a directory and
           // is writable; otherwise the level property is ignored. A level of "debug" becomes
           // "DEBUG", and output goes to wmjms.log in that directory.
           File f = Server.getLogDir();
           if ((f != null) &&
               f.isDirectory() && f.canWrite())
           {
               File log = new File(f, "wmjms.log");
               System.setProperty("com.webmethods.jms.log.level", WMJMS_CLIENT_LOGGING_LEVEL.toUpperCase());
               System.setProperty("com.webmethods.jms.log.filename", log.toString());
           }
		   
	   }       
    }
    
    /**
     * Synchronized so concurrent first calls create one instance, which means the constructor's
     * system-property changes happen once.
     */
    public static synchronized JMSSubsystem getInstance() {
    	if (_singleton == null) {
			_singleton = new JMSSubsystem();
	    }
	    return _singleton;
    }
	
	/**
	 * Static, so it reads alias data under rootDir without the singleton or startUp.
	 */
	public static IData[] getAliasesData(File rootDir) {
		ConfigurationIO configurationIO = new ConfigurationIO(rootDir);
		return configurationIO.getAliasesData();
	}
	    
    /**
     * Each call creates fresh configuration objects and registers a new handler and resolver. The
     * resolver comes last because its resolve reads the runtime configuration created just before.
     */
    public void startUp() {
        // register for quiesce mode
        QuiesceAssetHandler quiesceHandler = new JMSQuiesceHandler();
        QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
        quiesceManager.registerHandler(quiesceHandler);
        
        JournalLogger.logDebug(128, 134); 
		_runtimeConfiguration = new RuntimeConfiguration();
		_jmsTriggerConfiguration = new JMSTriggerConfiguration(this);
		JMSResourceResolver.registerMe();
    }

	/**
	 * Shutdown the JMS Subsystem.
	 */
	public void shutdown() {
		// Requires startUp to have run, since that is the only place the runtime configuration is
		// assigned.
		_runtimeConfiguration.shutdown();		
		// The factory is null when its creation failed in the constructor.
		if (_csqFactory != null)
			_csqFactory.shtdown();
		JournalLogger.logInfo(1, 134);
	}
	
	public RuntimeConfiguration getRuntimeConfiguration() 
	{
		return _runtimeConfiguration;
	}
    public ClientSideQueueFactory getClientSideQueueFactory() 
    {
		return _csqFactory;
	}    
    public ClientSideQueueAdmin   getClientSideQueueAdmin() 
    {
		return _csqAdmin;
	}
    public JMSTriggerConfiguration getJMSTriggerConfiguration() 
    {
        return _jmsTriggerConfiguration;
    }
}
