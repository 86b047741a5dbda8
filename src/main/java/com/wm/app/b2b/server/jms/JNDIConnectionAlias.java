package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelStorePermission;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nDurableManager;
import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.client.nStorePermission;
import com.pcbsys.nirvana.client.nStorePermissionGenerator;
import com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.webmethods.jms.WmConnectionFactory;
import com.webmethods.jms.WmQueue;
import com.webmethods.jms.WmTopic;
import com.webmethods.jms.impl.WmConnectionFactoryImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * The <code>JNDIConnectionAlias</code> class describes a JNDI connection
 * alias.
 */
public class JNDIConnectionAlias extends ConnectionAlias {

    /*
     * Internal field names used within associations.
     */
    private static final String JNDI_JNDI_ALIAS_NAME = "jndi_jndiAliasName";
    private static final String JNDI_CONNECTION_FACTORY_NAME = "jndi_connectionFactoryLookupName";
    private static final String JNDI_CONNECTION_FACTORY_UPDATE_TYPE = "jndi_connectionFactoryUpdateType";
    private static final String JNDI_UPDATE_POLLING_INTERVAL = "jndi_connectionFactoryPollingInterval";
	
	/*
	 * Property which indicates the initial context factory for Universal Messaging jndi
	 */
    public static final String JNDI_CONNECTION_FACTORY_NAME_UM = "com.pcbsys.nirvana.nSpace.NirvanaContextFactory";

    /*
     * Property which indicates the initial context factory for broker jndi
     */
    public static final String JNDI_CONNECTION_FACTORY_NAME_BROKER = "com.webmethods.jms.naming.WmJmsNamingCtxFactory";

	/*
	 * Manager for JNDI configurations
	 */
	private static JNDIConfigurationManager _jndiConfig = JNDIConfigurationManager.getInstance();
	
    private InitialContext _jndiContext = null;
    private EventContext _jndiEventContext = null;
	private long _lastUpdateTimestamp;

    /**
     * Approach for when to update the connection handle configuration during
     * runtime.
     */
    public enum UpdateType { NONE, CLIENT_POLL, JNDI_POLL, NOTIFICATION;
    
	    public static UpdateType toType(String str) {
	    	if (str != null) {
	    		try {
	    			return valueOf(str.toUpperCase());
	    		} catch (Exception exception) {}
	    	}
	    	return NONE;
	    }
    };

    // Propagated Information
    private boolean _areJNDIPropertiesNew = false;
    private String _jndiAliasName;
    private String _connectionFactoryName;
    private int _updatePollingInterval;
    private long _runtimePollingInterval;
    private UpdateType _updateType = UpdateType.NONE;

    // Default update poll of 60 minutes
    private static final int DEFAULT_UPDATE_POLLING_INTERVAL = 60;

    // Runtime connection handle updates variables
    private WmConnectionFactoryImpl _lastUsedConnectionFactory = null;
	private long _lastCheckForUpdate;
    private JNDIEventListener _jndiEventListener = new JNDIEventListener();
    private boolean _isJndiEventListenerActive;

    private boolean _isUpdating = false;
    private LatchedSemaphore _updateLatch = new LatchedSemaphore();

    private static int _restartTime;
    private static int _blockingTime;
    
    // flag to determine if we are using serialized jndi objects for look up (sjo)
    private boolean _isSJO;

	private static final String FILE_SEPARATOR = File.separator;

	// when true the JNDI context is closed after each use instead of being kept open
	private boolean dontcachecontext = false;
	
	static {
		int restartTime = Config.getPositiveIntProperty(
						  500,
						  "watt.server.jms.connection.update.restartDelay");

		int blockingTime = Config.getPositiveIntProperty(
						   1000,
						   "watt.server.jms.connection.update.blockingTime");

		// Allow a maximum sleep time of 10 seconds and if the public property
		// is set to a higher value then use the default value.
		if (restartTime > 10*1000) {
			_restartTime = 500;
		} else {
			_restartTime = restartTime;
		}
                
		if (blockingTime > 10*1000) {
			_blockingTime = 1000;
		} else {
			_blockingTime = blockingTime;
		}
	}

    /**
     * Constructor
     * 
     * @param data
     *            The data representing the saved alias.
     * @throws Exception
     */
    protected JNDIConnectionAlias(IData data) throws Exception {
        super(data);
		setFromData(data);
        dontcachecontext = !shouldCacheContext();
        JournalLogger.logDebug(998, 134,getName() +" cache enabled :: " + !dontcachecontext);

    }
    /**
     * should cache the context for this connection
     * determined based on Context Factory Property
     * @return
     */
    private boolean shouldCacheContext() {
        boolean shouldcache = true;               
        Properties properties = _jndiConfig.getJNDIConfiguration(_jndiAliasName);
        String ctxFactoryClassName = properties.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        if(ctxFactoryClassName != null){
            if(ctxFactoryClassName.equals("weblogic.jndi.WLInitialContextFactory"))
               shouldcache = false;
        }
        return shouldcache;
    }
    /**
     * Updates any outdated attributes on the connection, stops the
     * configuration, and starts the configuration.
     */
    @Override
    protected synchronized void startConnection() throws Exception {
		//get the latest JNDI configuration update timestamp
		checkLastUpdate();
		try {
            _jndiContext = initJNDIContext();
            super.startConnection();

            if (!_updateType.equals(UpdateType.NONE)) {
                if (_updateType.equals(UpdateType.NOTIFICATION)) {
                    _isJndiEventListenerActive = false;
                    registerJndiEventListener();
                }
            }
        } finally {
		    if (_areJNDIPropertiesNew) {
                _areJNDIPropertiesNew = false;
                refreshWSD();
		    }
            if(dontcachecontext && _jndiContext != null){
                releasesContextResources();
                _jndiContext = null;
                JournalLogger.logDebug(998, 9999,"context closed after starting the connection " + getName());
            }
        }
    }

	/*
	 * Check if the JNDI configuration is updated. If JNDI configuration is updated then 
	 * mark the flag as true
	 */
	private void checkLastUpdate(){
		if (!_areJNDIPropertiesNew) {
			long lastJNDIUpdateTimestamp = JNDIConfigurationManager.getInstance().getLastUpdateTimestamp(getJNDIAliasName());
			if (lastJNDIUpdateTimestamp > _lastUpdateTimestamp) {
				_areJNDIPropertiesNew = true;
			}
		}
		//update the last update time stamp for this connection
		_lastUpdateTimestamp = System.currentTimeMillis();
	}
	
    /**
     * Initialize a JNDIcontext.
     * 
     * @return An initial context corresponding to _jndiAliasName.
     * @throws JMSSubsystemException
     */
    private InitialContext initJNDIContext() throws JMSSubsystemException {
    	try {
    		Properties jndiProperties = _jndiConfig.getJNDIConfiguration(_jndiAliasName);
    		return initJNDIContext(jndiProperties);
    	} catch (JMSSubsystemException jne) {
    		//failing over
    		Properties[] jndiFailoverProperties = _jndiConfig.getJNDIConfigurationForFailover(_jndiAliasName);
    		if (jndiFailoverProperties != null) {
        		JournalLogger.logError(110,	134,	jne);

        		for (int i = 0; i < jndiFailoverProperties.length; ++i) {
        			try {
        				String url = jndiFailoverProperties[i].getProperty(Context.PROVIDER_URL);
	            		JournalLogger.logInfo(112, 134, url);
	            		return initJNDIContext(jndiFailoverProperties[i]);
        			} catch (JMSSubsystemException jfne) {
	            		JournalLogger.logError(111, 134, jfne);
	            	}
            	}
            }
            throw jne;
        }
    }

    /**
     * Initialize a JNDI context from the given Properties set.
     * 
     * @return An initial context corresponding to the given Properties set.
     * @throws JMSSubsystemException
     */
    private InitialContext initJNDIContext(Properties jndiProperties) throws JMSSubsystemException {
        if (jndiProperties == null) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);
        }

        ClassLoader save = Thread.currentThread().getContextClassLoader();
        ClassLoader classLoader = null;
        String classLoaderName = getClassLoaderName();

        if ("INTEGRATION_SERVER".equals(classLoaderName)) classLoader = ServerClassLoader.getCurrent();
        else classLoader = ServerClassLoader.getPackageLoader(classLoaderName);

        //also add as a thread context classLoader
        Thread.currentThread().setContextClassLoader(classLoader);
        
        try {
            return new InitialContext(jndiProperties);
        } catch (Throwable ex) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONTEXT, ex.toString());
        } finally {
            Thread.currentThread().setContextClassLoader(save);
        }
    }

    /**
     * Stop the JNDI configuration. If the configuration uses JNDI notification
     * then unregister the update listener. Then refer to super class to handle
     * any other cleanup.
     */
    @Override
    synchronized void stopConnection() {
        if (_updateType.equals(UpdateType.NOTIFICATION)) {
            unregisterJndiEventListener();
        }
        super.stopConnection();
    }

    /**
     * Setup the configuration by retrieving necessary values from the given
     * Data.
     * 
     * @param data
     *            The data containing the necessary values.
     * @throws JMSSubsystemException
     */
    @Override
    protected void setFromData(IData data) throws JMSSubsystemException {
        IDataCursor cr = data.getCursor();
        String jndiAliasName = IDataUtil.getString(cr, JNDI_JNDI_ALIAS_NAME);
        String connectionFactoryName = IDataUtil.getString(cr, JNDI_CONNECTION_FACTORY_NAME);
        _updateType = UpdateType.toType(IDataUtil.getString(cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE));
        boolean systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);

        if (_updateType.equals(UpdateType.CLIENT_POLL)) {
            _updatePollingInterval = IDataUtil.getInt(cr, JNDI_UPDATE_POLLING_INTERVAL, DEFAULT_UPDATE_POLLING_INTERVAL);
            if (_updatePollingInterval < 1) _updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
            _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
        } else if (_updateType.equals(UpdateType.JNDI_POLL)) {
        	_updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
            _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
        } else _updatePollingInterval = 0;

        cr.destroy();

        if (jndiAliasName == null || jndiAliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_JNDI_ALIAS_NAME);
        }
        if (connectionFactoryName == null || connectionFactoryName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_CONNECTION_FACTORY_NAME);
        }

		super.setFromData(data);
		//check for any change in JNDI names for this connection
	    if (_jndiAliasName != null && _connectionFactoryName != null &&
				(!_jndiAliasName.equals(jndiAliasName) || !_connectionFactoryName.equals(connectionFactoryName))) {
	            _areJNDIPropertiesNew = true;
	    }
		_jndiAliasName = jndiAliasName;
		_connectionFactoryName = connectionFactoryName;
		
		if (!systemGenerated) {
			//check JNDI config for updates
			checkLastUpdate();
			if (_areJNDIPropertiesNew) {
				_areJNDIPropertiesNew = false;
				refreshWSD();
			}
		}
		
		/*
		 * If jndi name doen't end with .sjo skip sjo checks.
		 */
		_isSJO = isSJO(_connectionFactoryName, getProviderURL(_jndiAliasName));	
	}	

	/**
	 * Return the configuration as data.
	 * @param includeRuntimeData - If true, then runtime data is set from cached 
	 * data or live data. If false, do not return runtime data.
	 */
	public IData getAsData(boolean includeRuntimeData) {
        IData data = super.getAsData(includeRuntimeData);
		if (data != null) {
			IDataCursor cr = data.getCursor();
			IDataUtil.put(cr, "associationType", String.valueOf(0));
			IDataUtil.put(cr, JNDI_JNDI_ALIAS_NAME, _jndiAliasName);
			IDataUtil.put(cr, JNDI_CONNECTION_FACTORY_NAME, _connectionFactoryName);
			IDataUtil.put(cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE, _updateType.toString());
			IDataUtil.put(cr, JNDI_UPDATE_POLLING_INTERVAL, _updatePollingInterval);

			// get cached provider meta info if connection is not running
			if (getProviderName() == null) {
				IDataUtil.put(cr, "providerName", "(Not Connected)");
			} else {
				IDataUtil.put(cr, "providerName", getProviderName());
				IDataUtil.put(cr, "providerVersion", getProviderVersion());
				IDataUtil.put(cr, "providerMajorVersion", getProviderMajorVersion());
				IDataUtil.put(cr, "providerMinorVersion", getProviderMinorVersion());
			}
			cr.destroy();
		}
        return data;
    }
	/**
	 * Looks up the ConnectionFactory in JNDI without initializing the
	 * cluster policy state of this alias.
	 */
	public ConnectionFactory lookupConnectionFactory() throws Exception {
	    ConnectionFactory factory = null;
		if((dontcachecontext) && (_jndiContext == null)){
            _jndiContext = initJNDIContext();
        }
		try{

			factory = lookupConnectionFactory(_jndiContext, false);

		}catch(Exception e){
			//rethrow the exception
			throw e;
		}finally{
            if (dontcachecontext && _jndiContext != null) {
               JournalLogger.logDebug(998, 134,"releasing the context ");

                releasesContextResources();
                _jndiContext = null;

            }    
		}

		return factory;
	}

	/**
	 * Looks up the ConnectionFactory, either by deserializing a .sjo file or
	 * from JNDI, and initializes the cluster policy state of this alias.
	 */
	public ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception {
	    ConnectionFactory factory = null;

	    /*
		 * If jndi name ends in sjo then deserialized the connectionfactory object.
		 */
		try{
			if(_isSJO ){
				return (ConnectionFactory)deserialzeAddress(getSJOFileURL(_connectionFactoryName));
			}
		}catch(Exception ex){
			  String[] elems = new String[] {_connectionFactoryName ,ex.toString() };
			  JournalLogger.logError(502, 134,elems);

			throw ex;
		}
		
		if((dontcachecontext) && (_jndiContext == null)){
            _jndiContext = initJNDIContext();
        }		

		try{

			factory = lookupConnectionFactory(_jndiContext, true);
			
		}catch(Exception e){
			//rethrow the exception
			throw e;
		}finally{
            if (dontcachecontext && _jndiContext != null) {                                    
                
                releasesContextResources();
                _jndiContext = null;
                
            }                       
		}

		return factory;	
	}
	
	/*
	 * If jndi name ends with .sjo and provider url begins with file: then do the deserializing
	 * of objects.
	 */
	private boolean isSJO(String _connectionFactoryName, String providerURL ) {

		if(_connectionFactoryName.endsWith(".sjo") && providerURL.startsWith("file:"))
			return true;
		
		return false;
	}
	
	private String getProviderURL(String connAlias){
		Properties  jndiProperties = _jndiConfig.getJNDIConfiguration(connAlias);
		return  jndiProperties.getProperty(Context.PROVIDER_URL);
	}

	/*
	 * Builds the URL of a .sjo file below the provider URL directory and
	 * makes sure that the file it refers to lies within that directory.
	 */
	private String getSJOFileURL(String name) throws Exception {
		String baseURL = getProviderURL(_jndiAliasName) + FILE_SEPARATOR;
		String fileURL = baseURL + name;
		URL base = new URL(baseURL);
		URL target = new URL(fileURL);
		String baseAuthority = base.getAuthority();
		String targetAuthority = target.getAuthority();
		String baseDir = new File(URLDecoder.decode(base.getPath().replace("+", "%2B"), "UTF-8")).getCanonicalPath();
		String filePath = new File(URLDecoder.decode(target.getPath().replace("+", "%2B"), "UTF-8")).getCanonicalPath();
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		if ((baseAuthority == null ? targetAuthority != null : !baseAuthority.equals(targetAuthority))
				|| !filePath.startsWith(baseDir)) {
			throw new IOException("SJO file is outside the provider directory: " + name);
		}
		return fileURL;
	}
		
	/*
	 * Used specifically for .sjo objects 
	 */
	private Object deserialzeAddress(String fileURL) throws Exception{
        ObjectInputStream ois = null;
        try {
           URL u = new URL(fileURL);
           ois = new ObjectInputStream(u.openStream());            
           return ois.readObject();

        }catch(Exception ex){
           throw ex;
        } finally {
           if(ois != null){
              try{
              ois.close();
              }catch(IOException e){}
           }           
        }		
	}
	
	/**
	 * Looks up a ConnectionFactory. The ConnectionFactory returned is a new
	 * instance.
	 */
	private ConnectionFactory lookupConnectionFactoryFresh() throws Exception {
		ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
		ClassLoader classLoader = null;

		InitialContext context = initJNDIContext();

		try {
			String classLoaderName = getClassLoaderName();

			if ("INTEGRATION_SERVER".equals(classLoaderName)) classLoader = ServerClassLoader.getCurrent();
			else classLoader = ServerClassLoader.getPackageLoader(classLoaderName);

			Thread.currentThread().setContextClassLoader(classLoader);
			return lookupConnectionFactory(context, false);
		} finally {
			try{ context.close(); } catch(Throwable t){}
			if(savedClassLoader != null) 
				Thread.currentThread().setContextClassLoader(savedClassLoader);
		}
	}

	/**
	 * Looks up a ConnectionFactory using the given InitialContext. If
	 * the "update" parameter is true then the ConnectionFactory state
	 * variables associated with this object are also initialized.
	 */
	private ConnectionFactory lookupConnectionFactory(InitialContext context, boolean update)
					throws Exception {
		Object c = null;
		ConnectionFactory factory = null;

		boolean isUsingClusterPolicy = false;
		boolean isXAMultiSend = false;
		boolean isBEMultiSend = false;
		boolean isClusterPolicyOverride = false;
		int clusterPolicy = 0;

		try {
			c = context.lookup(_connectionFactoryName);
		} catch (NamingException ne) {
			if (!CREATE_NIRVANA_ADMIN_OBJS) {
				// Without creation of Nirvana admin objects the lookup failure is final
				throw(ne);
			}
			// So we create the nirvana connection factory and 
			// try another lookup
			Properties jndiProps = getJNDIProperties();
			String factoryName = jndiProps.getProperty(Context.INITIAL_CONTEXT_FACTORY);
			if (JNDI_CONNECTION_FACTORY_NAME_UM.equals(factoryName)) {
				createNirvanaConnectionFactory(_connectionFactoryName);
				c = context.lookup(_connectionFactoryName);	
			} else {
				throw ne;
			}			
		}
		if(c == null) {            
		    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY, new Object[] { _name,
		            _connectionFactoryName, "null" });
		} else  if (c instanceof WmConnectionFactory) {
			WmConnectionFactory f = (WmConnectionFactory) c;
			factory = f;

			// Check policy information if the external API in use supports it
			try {
				if (f.isClusterFactory() || f.isCompositeClusterFactory()) {
					isUsingClusterPolicy = true;

					try {
						isClusterPolicyOverride = f.getClusterPolicyOverride();
					} catch (NoSuchMethodError e2) {
						// Ignore it
					}
					
					clusterPolicy = f.getClusterPolicy();

					if (clusterPolicy == 4) {
						isXAMultiSend = true;
					} else if (clusterPolicy == 5) {
						isBEMultiSend = true;
						if (_transactionType != 0) {
							throw new JMSSubsystemException(JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX);
						}
					}

					if (JournalLogger.isLogEnabledDebugPlus(4, 107, 134)) {
						if (f.isCompositeClusterFactory()) {
							JournalLogger.logDebugPlus(4, 108,
											134,
											new String[] {String.valueOf(clusterPolicy)});
						} else {
							String multisendCount = "NA";
							if (clusterPolicy == 4) {
								multisendCount = String.valueOf(f.getMultiSendCount());
							}
							JournalLogger.logDebugPlus(4, 107,
											134,
											new String[] {String.valueOf(clusterPolicy), f.getBrokerCluster().toString(),
														  multisendCount});
						}
					}
				}

				if(isUsingClusterPolicy) {
					clusterPolicy = f.getClusterPolicy();

					if (clusterPolicy == 4) {
						isXAMultiSend = true;
					} else if (clusterPolicy == 5) {
						isBEMultiSend = true;
						if (_transactionType != 0) {
							throw new JMSSubsystemException(JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX);
						}
					}
				}
			} catch (NoSuchMethodError e) {}
		} else  if (c instanceof ConnectionFactoryImpl) {
			//for nirvana:
			ConnectionFactoryImpl f = (ConnectionFactoryImpl)c;
			factory = f;
			if (getProducerMaxRetryAttempts() > 0 && f.getMaxReconAttempts() == -1) {
				// no reconnect configured: retry 35 times every 2 seconds and report failures
				f.setConxExceptionOnFailure(true);
				f.setMaxReconAttempts(35);
				f.setReconnectInterval(2000);
			}
		} else if (c instanceof ConnectionFactory) { // plain jms/jndi objects 
		    factory = (ConnectionFactory) c;
		} else {
		    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY, new Object[] { _name, _connectionFactoryName,
		                                    c.getClass().getName() });
		}

		if (update) {
			_isUsingClusterPolicy = isUsingClusterPolicy;
			_isXAMultiSend = isXAMultiSend;
			_isBEMultiSend = isBEMultiSend;
			_isClusterPolicyOverride = isClusterPolicyOverride;
			_clusterPolicy = clusterPolicy;
		}

		return factory;
	}
	/**
	 * Looks up a Destination (queue/topic), either by deserializing a .sjo
	 * file or from JNDI. A failed JNDI lookup is retried once with a new
	 * InitialContext.
	 * 
	 * @param destinationName
	 *            The name that the Destination is bound to in JNDI.
	 * @param mode
	 *            The destination type.
	 */
	public Destination lookupDestination(String destinationName, int mode) throws Exception {
		Destination dest = null;
		Object c = null;
		/*
		 * If jndi name ends in sjo then deserialized the destination object.
		 */
		try{
			if(_isSJO ){
				return (Destination)deserialzeAddress(getSJOFileURL(destinationName));
			}
		}catch(Exception ex){
			  String[] elems = new String[] {destinationName ,ex.toString() };
			  JournalLogger.logError(501, 134,elems);
			throw ex;
		}

		try {
            if(dontcachecontext && _jndiContext == null){
                _jndiContext = initJNDIContext();
            } 
			c = _jndiContext.lookup(destinationName);

		} catch (NamingException ne) { 

			// retry look up using a new InitialContext
			InitialContext tempContext = null;
			try {
				tempContext = initJNDIContext();                
				c = tempContext.lookup(destinationName);

			} catch (NamingException ne2){
                //log an error as we are unable to find an object with a key on the backend.
				  String[] elems = new String[] {destinationName , _name, ne2.toString() };

	                 JournalLogger.logError(113,
	                                        134,
                                        elems);
				//Propagate this exception to the client
				throw ne;
			} catch (Throwable t) {
			   // Propagate the original exception
			   throw ne;
			}finally{
				if (tempContext != null) {
					try {
						tempContext.close();
					} catch (NamingException exc) {
						// do nothing
					}
				}
			}
		}finally{
            if(dontcachecontext && _jndiContext != null){
                releasesContextResources();
                _jndiContext = null;
            } 

        }
        
		if ((c != null) && (c instanceof Destination)) {
			dest = (Destination) c;
		} else {
			 throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_DESTINATION, new Object[] {_name, destinationName});
		}
		
		return dest;
	}

    @Override
    public void releasesContextResources(){
       try{
           if(_jndiContext != null) _jndiContext.close();
       }catch(NamingException e){}
         
    }

	/**
	 * Answers with an IData object the connection meta data of the
	 * configuration, including the provider name and version.
	 */
	public IData getConnectionMetaDataAsData() {
		IData data = super.getConnectionMetaDataAsData();
		IDataCursor ic = data.getCursor();
		if (getProviderName() == null) {
			IDataUtil.put(ic, "providerName", "(Not Connected)");
			IDataUtil.put(ic, "providerVersion", "(Not Connected)");
		} else {
			IDataUtil.put(ic, "providerName", getProviderName());
			IDataUtil.put(ic, "providerVersion", getProviderVersion());
			IDataUtil.put(ic, "providerMajorVersion", getProviderMajorVersion());
			IDataUtil.put(ic, "providerMinorVersion", getProviderMinorVersion());
		}
		return data;
	}

	/**
	 * Answers with the Properties for the monitored JNDI configuration.
	 */
	public Properties getJNDIProperties() {
		return _jndiConfig.getJNDIConfiguration(_jndiAliasName);
	}
	/*
	 * Get the connection factory name
	 */
	public String getConnectionFactoryName() { return _connectionFactoryName; }
	
	public String getJNDIAliasName() { return _jndiAliasName; }
	/*
	 * Get the time stamp of last update
	 */
	public long getLastUpdateTimestamp() { return _lastUpdateTimestamp; }
	/*
	 * Get true if there new JNDI properties else false
	 */
	public boolean areJNDIPropertiesNew() { return _areJNDIPropertiesNew; }

	@Override
	protected void checkDependencies() {
		// Boolean for whether a dependency exists
		if (!_jndiConfig.containsJNDIConfiguration(_jndiAliasName)) {
			// There is a dependency, log this exception
			String[] msg = {_jndiAliasName, getName()};
			JournalLogger.logError(6, 134, msg);

			// Set isInUse to false, so that this JNDIConnectionAlias will not be started
			setEnabled(false);
		}
	}
	
	/**
	 * Answers with the integer corresponding to the appropriate type of
	 * configuration: Universal Messaging (Nirvana) or JNDI.
	 *  
	 */
	protected int getAssociationType() { return 0; }

	/**
	 * Check for policy support on the specified connection factory and
	 * initialize the various objects needed for update detection. If no
	 * runtime connection handle updates are desired then simply extract
	 * the ConnectionFactory and return.
	 * 
	 * @throws JMSSubsystemException
	 * @param connectionFactory
	 */
	@Override
	protected void checkForPolicy(ConnectionFactory connectionFactory) throws JMSSubsystemException {
		if (!_updateType.equals(UpdateType.NONE)) {
			if (!(connectionFactory instanceof WmConnectionFactory)) {
				 throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_WM);
			} else {
				_lastUsedConnectionFactory = (WmConnectionFactoryImpl) connectionFactory;
			}

			try {
				_lastUsedConnectionFactory.compareConnectionFactory(_lastUsedConnectionFactory);
			} catch (NoSuchMethodError e) {
				throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI);
			}

			if (_updateType.equals(UpdateType.JNDI_POLL)) {
				try {
					if(_lastUsedConnectionFactory.getClusterRefreshInterval() < 60000) {
						_runtimePollingInterval = (60 * 1000);	
					} else {
						_runtimePollingInterval = _lastUsedConnectionFactory.getClusterRefreshInterval();
					}
					JournalLogger.logDebug(104, 134, _name,
	                                       String.valueOf(_runtimePollingInterval));
				} catch (NoSuchMethodError noe) {
					_runtimePollingInterval = (60 * 1000);
					 JournalLogger.logWarning(105, 134,
	                                          new String[] { _name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL),
	                                                        "Feature not supported" });
	            } catch (Throwable throwable) {
					_runtimePollingInterval = (60 * 1000);
					 JournalLogger.logWarning(105, 134,
	                                          new String[] { _name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL),
	                                                        throwable.toString() });
	            }
	        }
	    }
	}

	/*
	 * Re-registers an inactive JNDI listener or polls for updates, depending
	 * on the update type.
	 */
	@Override
	protected void checkUpdateStatus() {
		if (_updateType.equals(UpdateType.NOTIFICATION)) {
			if (!_isJndiEventListenerActive) {
				try {
					reregisterJndiEventListener();
				} catch (Exception e) {
				    JournalLogger.logError(102, 134, e);
				}
			}
		} else if (_updateType.equals(UpdateType.CLIENT_POLL) || _updateType.equals(UpdateType.JNDI_POLL)) {
			pollForUpdate();
		}
	}

	/*
	 * Polls for any updates to the connection handle.
	 */
	private void pollForUpdate() { 
		if ( (_lastUsedConnectionFactory == null) || 
			 (System.currentTimeMillis() < (_lastCheckForUpdate + _runtimePollingInterval)) ) return;

		JournalLogger.logDebugPlus(4, 97, 134,
		                       _name, _connectionFactoryName);

		ConnectionFactory latestConnectionFactory = null;

		try {
			latestConnectionFactory = lookupConnectionFactoryFresh();
			if (!(latestConnectionFactory instanceof WmConnectionFactoryImpl)) {
				throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_WM);
			}
			// If a change in the connection handle is detected, update the connection.
			if (!((WmConnectionFactoryImpl) latestConnectionFactory).compareConnectionFactory(_lastUsedConnectionFactory)) {
				JournalLogger.logDebugPlus(4, 998,
						134, "Last used CF = " + _lastUsedConnectionFactory.toString());
				JournalLogger.logDebugPlus(4, 998,
						134, "Latest CF = " + ((WmConnectionFactoryImpl) latestConnectionFactory).toString());
				updateConnection();
			}
		} catch (Throwable throwable) {
			JournalLogger.logDebug(	98,	134,
			              new String[]{_name, _connectionFactoryName, throwable.toString()});
		}

		_lastCheckForUpdate = System.currentTimeMillis();
	}

	/*
	 * Registers a naming listener on the JNDI Context.
	 */
	private void registerJndiEventListener() throws JMSSubsystemException {
		/*
		 * If the EventContext exists then
		 * add a naming listener to the event context
		 * else if a new context is created or isn't supported then throw an exception
		 */
		if (!_isJndiEventListenerActive) {
			try {
                if(dontcachecontext && _jndiContext == null) {
                    _jndiContext = initJNDIContext();
                }				
				Object o = _jndiContext.lookup("");
				
				if (o instanceof EventContext) {
					_jndiEventContext = (EventContext) o;
					_jndiEventContext.addNamingListener(_connectionFactoryName, EventContext.OBJECT_SCOPE, _jndiEventListener);
					_isJndiEventListenerActive = true;
                } else {
					throw new JMSSubsystemException(JMSBundle.JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED, o.getClass().getName());
				}
			} catch (NamingException e) {
			    JournalLogger.logError(102, 134, e);
			}finally{
                if(dontcachecontext && _jndiContext != null){
                    releasesContextResources();  
                    _jndiContext = null;
                }                                
            }
		}
	}

	/*
	 * Attempt to reregister the jndi update listener.
	 */
	private void reregisterJndiEventListener() throws JMSSubsystemException {
		pollForUpdate();
		registerJndiEventListener();
	}

	/*
	 * Unregisters the naming listener on the JNDI Context.
	 */
	private void unregisterJndiEventListener() {
	    try {
            _isJndiEventListenerActive = false;
            if (_jndiEventContext != null) {
                _jndiEventContext.removeNamingListener(_jndiEventListener);
            }
        } catch (NamingException e) {
		    JournalLogger.logError(102, 134, e);
		}
	}

	/*
	 * The JNDI update listener.
	 */
	private class JNDIEventListener implements ObjectChangeListener {
		
		public void objectChanged(NamingEvent evt) {
		    updateConnection();
		}
	
		/*
		 * Handle the naming exception by marking the jndi listener as 
		 * inactive. 
		 */
		public void namingExceptionThrown(NamingExceptionEvent evt) {
		    JournalLogger.logError(103, 134, evt);
		    _isJndiEventListenerActive = false;
		}
	}

	/*
	 * Restarts the connection after a delay so that changed settings take
	 * effect. A failed restart is logged and recorded as the last error.
	 * While the update runs, isUpdating() blocks callers on the update latch.
	 */
	private void updateConnection() {
		JournalLogger.logDebug(99, 134, new String[]{_name, _connectionFactoryName});

		_updateLatch.semReset();
		_isUpdating = true;

		try {
			stopConnectionWithDelay(_restartTime);
			try {
				startConnection();
			} catch (Throwable e) {
				JournalLogger.logError(100, 134,
						new String[]{_name, _connectionFactoryName, e.getMessage()});

				setLastError(e);
			}
		} finally {
			_updateLatch.semPost();
			_isUpdating = false;
		}
	}

	/*
	 * Assume no blocking is required unless an update is in progress.
	 * In this later case, wait if the existing update does not complete
	 * within a designated time period. If it does complete, release the
	 * block caused by the update.
	 */
	protected boolean isUpdating() {
		if (_isUpdating && (_blockingTime > 0)) {
			try {
                _updateLatch.semWait(_blockingTime);
			    return _updateLatch.isSignaled();
			} catch (InterruptedException ex) {
				return false;
			}
		}

		return false;
	}


    ////////////////////////////////////
    //Implementation of JMS Admin methods
    ////////////////////////////////////

    public boolean canCreateDestinations() throws JMSSubsystemException {
       if((!isBroker()) && (!isNirvana()))
          return false;

       return super.canCreateDestinations();
    }

    public boolean canListDestinations() throws JMSSubsystemException {
       if((!isBroker()) && (!isNirvana()))
          return false;
        
       return super.canListDestinations();
    }

    public boolean canUnsubscribe() throws JMSSubsystemException {
       if((!isBroker()) && (!isNirvana()))
          return false;

       return super.canUnsubscribe();
    }

   public WmQueue createQueue(String key, String queueName, boolean persistence, boolean inOrder,
                              boolean priority, boolean replaceDefinition) throws JMSSubsystemException {
      if (!canCreateDestinations()) {
         throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] {queueName, _name});
      }

      WmQueue obj = super.createQueue(key, queueName, persistence, inOrder, priority, replaceDefinition);

      try {
         _jndiContext.rebind(key, (Object) obj);
      } catch (NamingException e) {
         _connectionHandle.deleteQueue(queueName);
         throw new JMSSubsystemException(e);
      }

      return obj;
    }

   public WmTopic createTopic(String key, String topicName, boolean replaceDefinition) throws JMSSubsystemException {
      if (!canCreateDestinations()) {
         throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] {topicName, _name});
      }

      WmTopic obj = super.createTopic(key, topicName, replaceDefinition);

      try {
         _jndiContext.rebind(key, (Object) obj);
      } catch (NamingException e) {
         _connectionHandle.deleteTopic(topicName);
         throw new JMSSubsystemException(e);
      }

      return obj;
   }

    public String[][] listDestinations() throws JMSSubsystemException {
      if (!canListDestinations()) {
         throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
      }

      String[] queueNamesArr = null;
      String[] topicNamesArr = null;

      try {
         if(dontcachecontext && _jndiContext == null){
                _jndiContext = initJNDIContext();
          } 
         NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");

         List<String> queueNames = null;
         List<String> queueKeys = null;
         List<String> topicNames = null;
         List<String> topicKeys = null;

         while (nameEnum.hasMore()) {
            NameClassPair ncPair = nameEnum.next();
            String keyName = ncPair.getName();
            Object obj = _jndiContext.lookup(keyName);

            if (obj instanceof WmQueue) {
               if (queueNames == null) {
                 queueNames = new ArrayList<String>();
                 queueKeys = new ArrayList<String>();
               }
               queueNames.add(((WmQueue) obj).getQueueName());
               queueKeys.add(keyName);
            } else {
               if (obj instanceof WmTopic) {
                  if (topicNames == null) {
                     topicNames = new ArrayList<String>();
                     topicKeys = new ArrayList<String>();
                  }
                  topicNames.add(((WmTopic) obj).getTopicName());
                  topicKeys.add(keyName);
               }
            }
         }

         String[][] destinations = _connectionHandle.listDestinations();
         String[] backEndQueues = destinations[0];
         String[] backEndTopics = destinations[1];

         queueNamesArr = getIntersection(backEndQueues, queueNames, queueKeys);
         topicNamesArr = getIntersection(backEndTopics, topicNames, topicKeys);
      } catch (Exception e) {
         throw new JMSSubsystemException(e);
      }finally{
          if(dontcachecontext && _jndiContext != null){
              releasesContextResources();  
              _jndiContext = null;
          }                                
      }

      String[][] returnval = null;

      if (queueNamesArr != null || topicNamesArr != null) {
         returnval = new String[2][];
         returnval[0] = queueNamesArr;
         returnval[1] = topicNamesArr;
      }

      return returnval;
   }

   public Map<String, WmQueue> listQueues() throws JMSSubsystemException {
      if (!canListDestinations()) {
         throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
      }

      Map<String, WmQueue> returnQueues = null;

      try {
         NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");
         List<WmQueue> queues = null;
         List<String> queueKeys = null;
         while (nameEnum.hasMore()) {
            NameClassPair ncPair = nameEnum.next();
            String keyName = ncPair.getName();
            Object obj = _jndiContext.lookup(keyName);
            if (obj instanceof WmQueue) {
               if (queues == null) {
                  queues = new ArrayList<WmQueue>();
                  queueKeys = new ArrayList<String>();
               }
               queues.add((WmQueue) obj);
               queueKeys.add(keyName);
            }
         }

         WmQueue[] backEndQueues = _connectionHandle.listQueues();
         returnQueues = getIntersection(backEndQueues, queues, queueKeys);
      } catch (Exception e) {
         throw new JMSSubsystemException(e);
      }
      
      return returnQueues;
   }

   public Map<String, WmTopic> listTopics() throws JMSSubsystemException {
      if (!canListDestinations()) {
         throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
      }

      Map<String, WmTopic> returnTopics = null;

      try {
         NamingEnumeration<NameClassPair> nameEnum = _jndiContext.list("");
         List<WmTopic> topics = null;
         List<String> topicKeys = null;
         while (nameEnum.hasMore()) {
            NameClassPair ncPair = nameEnum.next();
            String keyName = ncPair.getName();
            Object obj = _jndiContext.lookup(keyName);
            if (obj instanceof WmTopic) {
               if (topics == null) {
                  topics = new ArrayList<WmTopic>();
                  topicKeys = new ArrayList<String>();
               }
               topics.add((WmTopic) obj);
               topicKeys.add(keyName);
            }
         }

         WmTopic[] backEndTopics = _connectionHandle.listTopics();
         returnTopics = getIntersection(backEndTopics, topics, topicKeys);
      } catch (Exception e) {
         throw new JMSSubsystemException(e);
      }

      return returnTopics;
   }

   public String[] listDurableSubscribers(String topicName)
      throws JMSSubsystemException {
      
      if (!canListDestinations()) {
 		 throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
      }

	  try {
         if(dontcachecontext && _jndiContext == null){
                _jndiContext = initJNDIContext();
          } 		  			
         Object topicObj = _jndiContext.lookup(topicName);

          if(topicObj instanceof WmTopic) {
              topicName = ((WmTopic)topicObj).getName();
          }
      } catch (NamingException e) {
          throw new JMSSubsystemException(e);
      } catch (JMSException  je) {
		  throw new JMSSubsystemException(je);
	  } finally{
          if(dontcachecontext &&_jndiContext != null){
              releasesContextResources();
              _jndiContext = null;
          }                                
      }

      return _connectionHandle.listDurableSubscribers(topicName);
	}


    ////////////
    // private helper methods
    ///////////

    private String[] getIntersection(String[] backEndExistingDestinations,
       List<String> jndiExistingDestinations, List<String> jndiKeys) {

      List<String> destinations = null;

      if (backEndExistingDestinations != null && backEndExistingDestinations.length > 0 &&
          jndiExistingDestinations != null && jndiExistingDestinations.size() > 0) {

         for (String destinationPossibleOnJNDI : backEndExistingDestinations) {
            Iterator<String> lstIter = jndiExistingDestinations.iterator();
            Iterator<String> keysIter = jndiKeys.iterator();
            while (lstIter.hasNext()) {
               String destOnJNDI = lstIter.next();
               String keyOnJNDI = keysIter.next();

               if (destOnJNDI.equals(destinationPossibleOnJNDI)) {
                  if (destinations == null) {
                     destinations = new ArrayList<String>();
                  }
                  destinations.add(keyOnJNDI);
                  break;
               }
            }
         }
      }

      String[] returnDestinations =
              (destinations != null) ? destinations.toArray(new String[destinations.size()]) : null;
      return returnDestinations;
   }


   private Map<String, WmQueue> getIntersection(WmQueue[] backEndExistingQueues,
         List<WmQueue> jndiExistingQueues, List<String> jndiKeys) throws JMSSubsystemException {

      Map<String, WmQueue> returnQueues = null;

      if (backEndExistingQueues != null && backEndExistingQueues.length > 0 &&
            jndiExistingQueues != null && jndiExistingQueues.size() > 0) {

        try {
          for (WmQueue queuePossibleOnJNDI : backEndExistingQueues) {
             Iterator<WmQueue> lstIter = jndiExistingQueues.iterator();
             Iterator<String> keysIter = jndiKeys.iterator();
             while (lstIter.hasNext()) {
                WmQueue queueOnJNDI = lstIter.next();
                String keyOnJNDI = keysIter.next();

                if (queueOnJNDI.getName().equals(queuePossibleOnJNDI.getName())) {
                   if (returnQueues == null) {
                     returnQueues = new HashMap<String, WmQueue>();
                   }
                   returnQueues.put(keyOnJNDI, queueOnJNDI);
                   break;
                }
             }
          }
       } catch (JMSException e) {
          throw new JMSSubsystemException(e);
       }
      }

      return returnQueues;
   }


    private Map<String, WmTopic> getIntersection(WmTopic[] backEndExistingTopics,
          List<WmTopic> jndiExistingTopics, List<String> jndiKeys) throws JMSSubsystemException {

       Map<String, WmTopic> returnTopics = null;

       if (backEndExistingTopics != null && backEndExistingTopics.length > 0 &&
             jndiExistingTopics != null && jndiExistingTopics.size() > 0) {

         try {
           for (WmTopic topicPossibleOnJNDI : backEndExistingTopics) {
              Iterator<WmTopic> lstIter = jndiExistingTopics.iterator();
              Iterator<String> keysIter = jndiKeys.iterator();
              while (lstIter.hasNext()) {
                 WmTopic topicOnJNDI = lstIter.next();
                 String keyOnJNDI = keysIter.next();

                 if (topicOnJNDI.getName().equals(topicPossibleOnJNDI.getName())) {
                    if (returnTopics == null) {
                      returnTopics = new HashMap<String, WmTopic>();
                    }
                    returnTopics.put(keyOnJNDI, topicOnJNDI);
                    break;
                 }
              }
           }
        } catch (JMSException e) {
           throw new JMSSubsystemException(e);
        }
       }

       return returnTopics;
    }


    @Override
    public BrokerClientInfo getSubscriberClientInfo(String name) {
        if(name == null || name.length() < 1)
           return null;

        //can be only used on broker connection alias.
        ConnectionFactory cf = null;
        try{
          cf = lookupConnectionFactory();

         if(cf == null || !(cf instanceof WmConnectionFactory))
            return null;
        }catch(Exception ex){
           return null;
        }

       BrokerAdminClient admin = null;
       BrokerClientInfo   info = null;

       try{
       //get the broker Name
       String brokerHost = ((WmConnectionFactory)cf).getBrokerHost();
       String brokerName = ((WmConnectionFactory)cf).getBrokerName();
       admin  = new BrokerAdminClient( brokerHost,brokerName,generateUniqueID(),"admin","IS-JMS##Admin",null);
       info  = admin.getClientInfoById(_connectionHandle.connection.getClientID() + "##" + name);
       
       }catch(BrokerUnknownClientIdException bucie){

       }catch(Exception ex){
          JournalLogger.logDebugPlus(
             2,
             998,
             134,
             ex.toString());
       }finally{
          if(admin != null){
             try{
                admin.destroy();
             }catch(BrokerException be){
                 JournalLogger.logError(
                    999,
                    134,                
                    "Unable to close the admin client: " + be);              
             }
           }
       }

       return info;
    }

    //**************************************************************************
    // Nirvana Specific Methods.
    //**************************************************************************
    /**
     * This method lists the Nirvana topic/queues in Nirvana internal naming format.
     * @return A map from destination name to its properties ("mode" is queue or
     *         topic, "alias" is the JNDI lookup name).
     * @throws JMSSubsystemException
     *             on any error
     */
     public Map<String,Map<String,String>> listNirvanaDestinations() throws JMSSubsystemException {
     
    try{ 
   		// Check if destinations of this type can be listed
		if (!canListDestinations()) {
			 throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
		}								
		if (_jndiContext == null) {
			throw new JMSSubsystemException(JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED);
		}
		
		HashMap<String,Map<String,String>> destinationMap = new HashMap<String,Map<String,String>>();		
		
		try{
			NamingEnumeration<Binding> nameEnum = _jndiContext.listBindings("");
			if (nameEnum != null) {
				bindingLoop: while (nameEnum.hasMore()) {
					Binding binding = nameEnum.next();
					
					if (binding == null) {
						continue bindingLoop;
					}
					
					Object o = binding.getObject();
					
					if (o == null) {
						continue bindingLoop;
					}
					
					if (o instanceof QueueImpl) {
						String queueName = ((QueueImpl)o).getQueueName();
						String lookupName = binding.getName();
						Map<String,String> props = new HashMap<String,String>();
						props.put("mode","queue");
						props.put("alias",lookupName);
						destinationMap.put(queueName, props);
					} else if (o instanceof TopicImpl) {
						String topicName = ((TopicImpl)o).getTopicName();
						String lookupName = binding.getName();
						Map<String,String> props = new HashMap<String,String>();
						props.put("mode","topic");
						props.put("alias",lookupName);
						destinationMap.put(topicName, props);
					} 
				}
			}
		}catch(Throwable t){
			throw new JMSSubsystemException(t);
		}
		return destinationMap;
	  } catch (JMSSubsystemException e) {
           JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, 
              				new String[] { "listNirvanaDestinations", e.getLocalizedMessage() });         
          Server.logError( jmse );
          throw  jmse;
       }
    }

   /**
    * This method creates a Nirvana queue on the specfied JMS alias.
    * @param key The name of a binding to bind a WmQueue to.
    * @param name The queue name.
    * @throws JMSSubsystemException
    *              on any error
    */
    public void createNirvanaQueue(String key, String name ) throws JMSSubsystemException {
    try{ 
		// fail if we can't create queues.
		if (!canCreateDestinations()) {	
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[] { name, _name });
		}	
		
		createNirvanaDestination(Mode.QUEUE, key, name );                                            
	  } catch (JMSSubsystemException e) {
           JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, 
              				new String[] { "createNirvanaQueue", e.getLocalizedMessage() });         
          Server.logError( jmse );
          throw  jmse;
       }

    }
    
    
   /**
    * This method creates a Nirvana topic on the specfied JMS alias.
    * @param key The name of a binding to bind a WmTopic to.
    * @param name The topic name.
    * @throws JMSSubsystemException
    *              on any error
    */
    public void createNirvanaTopic(String key, String name ) throws JMSSubsystemException {
    try{
		// fail if we can't create topics.
		if (!canCreateDestinations()) {	
            throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[] { name, _name });
		}	   		
		createNirvanaDestination(Mode.TOPIC, key, name );                                            
	  } catch (JMSSubsystemException e) {
           JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, 
              				new String[] { "createNirvanaTopic", e.getLocalizedMessage() });         
          Server.logError( jmse );
          throw  jmse;
       }
    }

    /*
     * Creates a Nirvana queue or topic channel on the realm given by the JNDI
     * provider URL, on which all users may publish, subscribe, hold named
     * subscriptions and list it but not purge, delete or manage it, and binds a matching
     * destination object under the given key. The channel is created cluster
     * wide, or locally if that is not permitted. An existing channel is reused.
     */
    private void createNirvanaDestination(Mode mode, String key, String name ) throws JMSSubsystemException {

		if (_jndiContext == null) { 
			throw new JMSSubsystemException(JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED);
		}		
		
		if (name == null || name.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destination name");
		}
		
		if (key == null || key.length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destination lookup key");
		}
		
	    Properties jndiProps = getJNDIProperties();
        String rname = jndiProps.getProperty(Context.PROVIDER_URL);

        if (rname == null || rname.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url");
        }

		nSession session = null;
		nChannelAttributes channelAttributes = null;
		try{					
			
				nSessionAttributes sessionAttributes = new nSessionAttributes(rname);
				if (_jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0) {
					session = nSessionFactory.create(sessionAttributes, _jmsUser, _jmsPass);
				}
				else {
					session = nSessionFactory.create(sessionAttributes);
				}
			
			try {
				session.init(true);
			} catch (nBaseClientException bce) {
				throw new JMSSubsystemException(bce);
			}
			
			channelAttributes = new nChannelAttributes(name);
			channelAttributes.setType(3);
            channelAttributes.setClusterWide(true);
            channelAttributes.getProperties().setPerformAutomaticMaintenance(true);
			if (mode == Mode.QUEUE) {
				channelAttributes.setChannelMode(101);
			} else {
				channelAttributes.useJMSEngine(true);
				channelAttributes.setChannelMode(100);
			}	

            List<nStorePermission> permissionList = new ArrayList<nStorePermission>();
            EnumSet<nChannelStorePermission> permissionSet  = EnumSet.of(nChannelStorePermission.PUBLISH, nChannelStorePermission.SUBSCRIBE,
                    nChannelStorePermission.NAMED, nChannelStorePermission.LIST);
            long permissionMask = nStorePermissionGenerator.getChannelPermissions(permissionSet);
			nStorePermission permission = nStorePermission.createForUser("*@*", permissionMask);
			permissionList.add(permission);
						
			try {
				if (mode == Mode.QUEUE) {
					session.createQueue(channelAttributes, permissionList);
				} else {
					session.createChannel(channelAttributes, 0, permissionList);
				}
			} catch (nSecurityException se) {
				channelAttributes.setClusterWide(false);
				if (mode == Mode.QUEUE) {	
					session.createQueue(channelAttributes, permissionList);
				} else {
					session.createChannel(channelAttributes, 0, permissionList);
				}
			}			
		} catch (nChannelAlreadyExistsException cao) {
			// do nothing
		} catch (Throwable t) {
			throw new JMSSubsystemException(t);
		} finally {
			if (session != null) 
				session.close();
		}		
			
		try {
			Object o;
			
			if (mode == Mode.QUEUE) {
				o = new QueueImpl(name);
			} else {
				o = new TopicImpl(name);
			}			
			_jndiContext.bind(key, o);						
		} catch (Exception e) {
			throw new JMSSubsystemException(e);
		}		       	                      		
	}

    private void createNirvanaConnectionFactory(String name) 
		throws JMSSubsystemException 
	{
       try {
       	 	 	
			if (_jndiContext == null) {
				throw new JMSSubsystemException(JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED);
			}
              
			Properties jndiProps = getJNDIProperties();
			String rname = jndiProps.getProperty(Context.PROVIDER_URL);
            
           if (rname == null || rname.length() < 1) {
                throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url");
            }
            
			ConnectionFactoryImpl impl = new ConnectionFactoryImpl(rname);
               
	    	try {
	                _jndiContext.bind(name, impl);
	    	} catch (Exception e) {
			    throw new JMSSubsystemException(e);
			}
     	} catch (JMSSubsystemException e) {
			JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, 
              				new String[] { "createNirvanaConnectionFactory", e.getLocalizedMessage() });         
			Server.logError( jmse );
			throw  jmse;
		}		
    }


    public String[] listNirvanaDurableSubscribers(String topicKey) 
		throws JMSSubsystemException 
	{
    	try { 
    	   	// Check if durables can be listed
		 	if (!canListDestinations()) {
				 throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, 
				 new String[] {topicKey, _name});
			}				
			
			if (_jndiContext == null) {
				throw new JMSSubsystemException(JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED);
			}
				
		
			String[] names = null;
			Properties jndiProps = getJNDIProperties();
			String topicName = lookupTopicName(topicKey);
        
			String rname = jndiProps.getProperty(Context.PROVIDER_URL);
            
			if (rname == null || rname.length() < 1) {
				throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url");
			}

			nSession session = null;
		
			try {
			    
				try {
					nSessionAttributes sessionAttributes = new nSessionAttributes(rname);
					sessionAttributes.setName("IS admin session");
					if (_jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0) {
						session = nSessionFactory.create(sessionAttributes, _jmsUser, _jmsPass);
					}
					else {
						session = nSessionFactory.create(sessionAttributes);
					}
				} catch (nIllegalArgumentException iae) {
					throw new JMSSubsystemException(iae);
				}
			
				// TODO : Handle nRealmDownException's and backup URL's here
				try {
					session.init(true);
				} catch (nBaseClientException bce) {
					throw new JMSSubsystemException(bce);
				}
	
				nChannelAttributes nca = new nChannelAttributes();
			    
				nChannel myChannel;
				try {
					nca.setName(topicName);
					myChannel = null;
				} catch (nIllegalArgumentException iae) {
					throw new JMSSubsystemException(iae);
				}

				try { 
					myChannel = session.findChannel(nca);					
					if (myChannel != null) {						
						nDurableManager durMan = myChannel.getDurableManager();
						if (durMan != null) {
							// Fetch all durables from the channel's durable manager
							nDurable[] durables = durMan.getAll();
							if (durables != null) {
								// Create a String[] of only the public component of durable names
								// Eliminate any duplicates
								ArrayList<String> uniqueNameList = new ArrayList<String>();
								for (int i = 0; i < durables.length; i++) {
									// Extract the decoded durable name (i.e. remove clientID portion)
									String durableName = durables[i].getName();
									if (durableName != null) {
										String decodedDurableName = decodeNirvanaDurableSubscriberName(durableName);
										if (!uniqueNameList.contains(decodedDurableName)) {
											// Name is unique, add it
											uniqueNameList.add(decodedDurableName);
										}
									}
								}
								names = new String[uniqueNameList.size()];
								names = uniqueNameList.toArray(names);
							}
						}
					}
				} catch (nBaseClientException e) {
					throw new JMSSubsystemException(e);
				}
				
			} finally {
				if (session != null) 
					session.close();
			}
	
			return names;
		}catch (JMSSubsystemException e) {
	           JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.NIRVANA_ADMIN_OP_FAILED, 
                  				new String[] { "listNirvanaDurableSubscribers", e.getLocalizedMessage() });         
	          Server.logError( jmse );
	          throw  jmse;
		}	   
    }


    /**
     * Unsubscribe a durable subscriber in an underlying Nirvana provider.
     * @param topicKey The topic key to unsubscibre from.
     * @param subscriberName The public name of the durable subscriber
     * @throws JMSSubsystemException
     */
    public void unsubscribeDurableSubscriberFromNirvana(String topicKey, String subscriberName) throws JMSSubsystemException {
       if (!canUnsubscribe()) {
          throw new JMSSubsystemException(JMSBundle.UNSUBSCRIBE_NOT_SUPPORTED, new String[] {subscriberName, _name});
       }
		if (_jndiContext == null) {
			throw new JMSSubsystemException(JMSBundle.JNDI_CONTEXT_NOT_INITIALIZED);
		}   
	    Properties jndiProps = getJNDIProperties();
        String rname = jndiProps.getProperty(Context.PROVIDER_URL);
		String topicName = lookupTopicName(topicKey);

        if (rname == null || rname.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "JNDI property: java.naming.provider.url");
        }

		nSession session = null;
		
		try {
		    
			try {
				nSessionAttributes sessionAttributes = new nSessionAttributes(rname);
				sessionAttributes.setName("IS admin session");
				if (_jmsUser != null && _jmsUser.length() > 0 && _jmsPass != null && _jmsPass.length() > 0) {
					session = nSessionFactory.create(sessionAttributes, _jmsUser, _jmsPass);
				}
				else {
					session = nSessionFactory.create(sessionAttributes);
				}
			} catch (nIllegalArgumentException iae) {
				throw new JMSSubsystemException(iae);
			}
		
			// TODO : Handle nRealmDownException's and backup URL's here
			try {
				session.init(true);
			} catch (nBaseClientException bce) {
				throw new JMSSubsystemException(bce);
			}

			nChannelAttributes nca = new nChannelAttributes();
		    
			nChannel myChannel;
			try {
				nca.setName(topicName);
				myChannel = null;
			} catch (nIllegalArgumentException iae) {
				throw new JMSSubsystemException(iae);
			}
			
			try { 
				myChannel = session.findChannel(nca);					
				if (myChannel != null) {						
					nDurableManager durMan = myChannel.getDurableManager();
					if (durMan != null) {
						// Lookup the given durable subscriber name
						nDurable name = durMan.get(encodeNirvanaDurableSubscriberName(subscriberName));
						if (name != null) {
							durMan.delete(name);
						}
					}
				}
			} catch (nBaseClientException e) {
				throw new JMSSubsystemException(e);
			}
			
		} finally {
			if (session != null) 
				session.close();
		}

	}
     /**
	* Lookup the topic name
	*  
	* @param topicKey The key name that the backing topic is bound at
	* @return name of the topic
	* @throws JMSSubsystemException
	*             on any error
	*/	
    private String lookupTopicName(String topicKey) throws JMSSubsystemException {
		String topicName = null;
		// assume that we are broker or nirvana first, if it doesn't look registered, so what.
		try {
			Object o = _jndiContext.lookup(topicKey);
			if (o != null && o instanceof TopicImpl) {
				topicName = ((TopicImpl)o).getTopicName();			
			}
			
		} catch (NamingException ne) {
			throw new JMSSubsystemException(ne);
		} catch (JMSException je) {
			throw new JMSSubsystemException(JMSUtil.jmsExceptionToString(je));
		}
		
		return topicName;
		
	} 
}
