/*
 * Holds a registry location and credentials and opens several kinds of access to that registry.
 * Bean-registry access goes through the shared RegistryManager singleton: each request first sets
 * the list of bean types, then gets the registry for the URL, user and password. releaseConnection
 * releases it again by URL and user. Publishers are built from a host, user and password parameter
 * map and connected before they are returned; callers must disconnect them, as isStoreSetUp does.
 * checkConnection instead opens a plain JAXR connection and closes it at once.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.assets.ns.ConnectionAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RoutingRuleAsset;
import com.zallador.is.metadata.assets.ns.ServiceInterface;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TypeDefAsset;
import com.zallador.is.metadata.assets.tn.TNDocTypeAsset;
import com.zallador.is.metadata.beans.ApplicationServer;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.resources.APExceptionBundle;
import com.zallador.lang.StringExt;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;
import com.zallador.metadata.RegistryManager;
import com.zallador.metadata.publisher.centrasite.CentrasitePublisher;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.registry.Connection;
import javax.xml.registry.ConnectionFactory;
import javax.xml.registry.JAXRException;

public class CSConnection
{

	// Connection properties
  	private static final String JAVAX_XML_REGISTRY_QUERY_MANAGER_URL= "javax.xml.registry.queryManagerURL" ;
	private static final String COM_CENTRASITE_JAXR_CONNECTION_FACTORY_IMPL= "com.centrasite.jaxr.ConnectionFactoryImpl" ;
	private static final String JAVAX_XML_REGISTRY_CONNECTION_FACTORY_CLASS= "javax.xml.registry.ConnectionFactoryClass" ;
    private static final String BROWSER_BEHAVIOR_PROPERTY= "com.centrasite.jaxr.BrowserBehavior" ;


    private final CSRegistry _registry ;
    private final String _userName ;
    private final String _password ;


	public CSConnection( CSRegistry registry,String userName,String password )
	{
		_registry= registry ;
		_userName= userName ;
		_password= password ;
	}


	public CSRegistry getRegistry() { return _registry ; }


	/**
	 * Each call returns a new CSBeanExtraction with its own empty bean cache, over the manager's
	 * registry for these credentials.
	 */
	public BeanExtraction getBeanExtraction() throws RegistryException
	{
		RegistryManager beanRegistryMgr= RegistryManager.getInstance() ;
		// The type list is set on the shared manager right before getRegistry, whichever accessor
		// runs first.
		registerBeanTypes(beanRegistryMgr) ;
		Registry beanRegistry= beanRegistryMgr.getRegistry(_registry.getURL(),_userName,_password) ;
		return new CSBeanExtraction(beanRegistry) ;
	}


	public void releaseConnection() throws RegistryException
	{
		RegistryManager beanRegistryMgr= RegistryManager.getInstance() ;
		// Releases by URL and user name, the same pair used, with the password, to get the
		// registry.
		beanRegistryMgr.releaseRegistry(_registry.getURL(),_userName) ;
	}


	public Registry getBeanRegistry() throws RegistryException
	{
		RegistryManager beanRegistryMgr= RegistryManager.getInstance() ;
		registerBeanTypes(beanRegistryMgr) ;
		return beanRegistryMgr.getRegistry(_registry.getURL(),_userName,_password) ;
	}


	private static void registerBeanTypes( RegistryManager beanRegistryMgr ) throws RegistryException
	{
		// Nine asset bean classes plus ApplicationServer are passed on each call; the list is
		// rebuilt every time.
		List<Class<? extends RegistryBean>> beanTypes= new ArrayList<Class<? extends RegistryBean>>() ;
		beanTypes.add(TypeDefAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(NSServiceAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(ServiceInterface.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(PackageAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(ConnectionAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(RoutingRuleAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(SpecServiceAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(ServerAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(TNDocTypeAsset.REGISTRY_BEAN_CLASS) ;
		beanTypes.add(ApplicationServer.class) ;
		beanRegistryMgr.setBeanTypes(beanTypes) ;
	}


	public String getURL() { return _registry.getURL() ; }


	public String getUserName() { return _userName ; }


	public String getPassword() { return _password ; }


	protected Map<String,String> getConnectionParametersMap() throws APException
	{
		String url= _registry.getURL() ;
		// A null URL, or a user name or password that StringExt.isEmpty reports as empty, stops
		// here with an INSUFFICIENT_CONFIGURATION error before any parameter is built.
		if( url == null || StringExt.isEmpty(_userName) || StringExt.isEmpty(_password) )
			throw new APException(APExceptionBundle.INSUFFICIENT_CONFIGURATION) ;
		Map<String,String> params= new HashMap<String,String>() ;
		params.put("centrasite.hostname",url) ;
		params.put("centrasite.username",_userName) ;
		params.put("centrasite.password",_password) ;
		return params ;
	}


	/**
	 * Get a new publisher with connection to CentraSite
	 * @throws APException if failed
	 */
	public synchronized CentrasitePublisher getPublisher() throws APException
	{
		try
		{
			// A configuration error from getConnectionParametersMap is wrapped again in a further
			// APException, like any connect failure.
			Map<String,String> params= getConnectionParametersMap() ;
			CentrasitePublisher publisher= new CentrasitePublisher(params) ;
			publisher.connectToBackend() ;
			return publisher ;
		}
		catch( Exception e )
		{
			throw new APException(e) ;
		}
	}

	
	/**
	 * Test connection to CentraSite.
	 * @return true if success
	 * @throws APException if failed
	 */
	public boolean checkConnection() throws APException
	{
		// Sets a JVM-wide system property, so this factory class choice applies to every later
		// ConnectionFactory.newInstance call in the process.
		System.setProperty(JAVAX_XML_REGISTRY_CONNECTION_FACTORY_CLASS,COM_CENTRASITE_JAXR_CONNECTION_FACTORY_IMPL) ;
		Properties p= new Properties() ;
		p.setProperty(JAVAX_XML_REGISTRY_QUERY_MANAGER_URL,_registry.getURL()) ;
		p.setProperty(BROWSER_BEHAVIOR_PROPERTY,"yes") ;
		HashSet credentials= new HashSet() ;
		credentials.add( new PasswordAuthentication(_userName,_password.toCharArray()) );
		Connection connection= null ;
		try
		{
			ConnectionFactory connFactory= ConnectionFactory.newInstance() ;
			connFactory.setProperties(p) ;
			connection= connFactory.createConnection() ;
			connection.setCredentials(credentials) ;
			// Success means only that a connection was created and accepted the credentials; any
			// exception there returns false, and errors while closing are ignored.
			return true ;
		}
		catch( Exception e )
		{
			return false ;
		}
		finally
		{
			if( connection != null )
			{
				try
				{
					connection.close() ;
				}
				catch( JAXRException e ) {}
			}
		}
	}
	
	
	/**
	 * Check whether required setup exists in CentraSite
	 * @return true if yes
	 * @throws APException if failed
	 */
	public boolean isStoreSetUp() throws APException
	{
		CentrasitePublisher ap= null ;
		try
		{
			ap= getPublisher() ;
			return ap.isStoreSetUp() ;
		}
		catch( Exception e )
		{
			throw new APException(e) ;
		}
		finally
		{
			// The publisher is disconnected whether the check succeeded or threw; ap stays null if
			// getPublisher failed, so nothing is disconnected then.
			if( ap != null )
				ap.disconnectFromBackend() ;
		}
	}


	/**
	 * Does nothing; bean registries are released through releaseConnection.
	 */
	public void close() { /*noop*/ }

}
