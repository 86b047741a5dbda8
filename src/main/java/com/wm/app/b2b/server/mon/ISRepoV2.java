/*
 * Models a version-2 repository, reached over RMI, as a monitored system resource. The static
 * create method builds the naming, description, vendor, version and status message keys. The
 * constructor passes them to the superclass and keeps the host, port and description. Repository
 * status is probed by an RMI registry lookup, once at creation and again on every getObjectStatus
 * call. Most getters first go through permitGet, which checks that the caller may invoke the
 * repository-settings service and audit-logs the access; a denial raises ResourceAccessException.
 * The configuration-backed getters read from getRepoV2Config, which returns null, so they yield
 * null or 0.
 */
package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.rmi.Naming;

/**
 *	This class implements IS V2 repository as a system resource in the 
 *  Monitoring Service Layer. Objects of this class expose interfaces 
 *  for getting repository information.
 */
public class ISRepoV2 extends OMISystemResource implements IOMISystemProcess,IOMIProductResource,
											IOMIPlatformServer,IOMIPhysicalResource{

	public static ISRepoV2 create(String host,int port) throws ISMException{

		// The port is turned into text so that both format arguments are strings; for example,
		// host "repo1" and port 6000 give the arguments {"repo1","6000"}.
		Object[] args = {host,Integer.toString(port)};
		// build and set the system name from the bundle
		String systemName = Util.formatStringFromBundle(ISMExceptionBundle.IS_SERVER_NAME,args);
		// The joined host-and-port text is used only as the location argument of the
		// objectLocation message key.
		String serverLocation = IPAddressUtil.concatHostAndPortString(host, port);
		// build and set the display name
		MessageKey displayName = new MessageKey(systemName);
		// build and set the description
		MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_REPOV2),ISMExceptionBundle.IS_REPOV2);
		// build and set the contact information
		MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),ISMExceptionBundle.CONTACT_LOCATION);
		// build and set the object location
		MessageKey objectLocation = new MessageKey(ISMExceptionBundle.OBJECT_LOCATION, Util.getLocale(), serverLocation, args);
		// get the implementation vendor name from the bundle 
		MessageKey implementationVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
		// build a message key for the implementation version
		MessageKey implementationVersion = new MessageKey("2.0");
		// build a message key for the server status
		MessageKey objectStatus = getRepoV2Status(host,port);
		// initialize the time the server status last changed
		long lastStatusChanged = System.currentTimeMillis();

		// The status is probed once before construction, and lastStatusChanged records the
		// creation time rather than the time the status was observed to change.
		ISRepoV2 repov2 = 
			new ISRepoV2( 
				systemName,
				displayName,
				objectDescription,
				contactInfo,
				objectLocation,
				implementationVendor, implementationVersion, objectStatus, lastStatusChanged,				
				host,port);
		return repov2;
	}

	// This will indicate if the Repo is running.
	static  MessageKey getRepoV2Status(String host,int port) {
		MessageKey messagekey;
		try{
			// A port of 0 or less passes null as the port text to the helper, so only the host
			// goes into the URL. The lookup result is discarded: only whether the "Repository"
			// name resolves matters. Any exception, such as an unreachable registry or an unbound
			// name, gives FAILED.
			String repoLocation = new StringBuffer("rmi://")
							.append( IPAddressUtil.concatHostAndPortString(host, (port>0)? String.valueOf(port):null) )
							.append("/")
							.toString();
			Naming.lookup(repoLocation + "Repository");
			messagekey = new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
		}catch(Exception e){
			messagekey = new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);			
		}
		return messagekey;
	}

					
	/**
	 * The description is cached as a plain string because getDescription supplies it as the
	 * message of the access exceptions thrown by the configuration getters.
	 */
	ISRepoV2(String systemName,MessageKey displayName,MessageKey objectDescription,
					MessageKey contactInfo,
					MessageKey objectLocation,
					MessageKey implementationVendor, MessageKey implementationVersion,
					MessageKey objectStatus,  long lastStatusChange,		
					String host,int port) 
			throws ISMException{
		super(displayName,objectDescription,contactInfo,
				implementationVendor,implementationVersion,objectStatus,lastStatusChange,systemName);
		gDescription = objectDescription.toString();
		gPort = port;
		gHost = host;
	}	
	
   
	/**
	 * A fresh RMI lookup runs on each call, so the result is live but the call can block on the
	 * network.
	 */
	public String getObjectStatus() throws ISMException	{
		// recheck the repository status
		return getRepoV2Status(gHost,gPort).getDefaultValue();
	}
	
	/**
	 * This class never assigns gLastStatusChange, so status rechecks in getObjectStatus do not
	 * move it.
	 */
	public long getLastStatusChange() 	{
		return gLastStatusChange;
	}
	
	/**
	 * Returns null only after a permitted, audited check; a denial throws with the system name as
	 * the message.
	 */
	public LString getProcessId() throws ISMException{
		if( permitGet() ){
		return null;	// not supported
		}
		else
			throw new ResourceAccessException(getResourceName());
	}
	
	public LString getCommandLine() throws ISMException{
		if( permitGet() ){
			return null;	// not supported
		}
		else
			throw new ResourceAccessException(getResourceName());
	}
	/**
	 * The vendor text comes from the resource bundle, not from the implementation-vendor key built
	 * in create.
	 */
	public String getVendor() throws ISMException	{
		if( permitGet() )
			return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
		else
			throw new ResourceAccessException(getResourceName());
	}
	public LString getProductSuiteName() throws ISMException{
		if( permitGet() )
			return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
		else
			throw new ResourceAccessException(getResourceName());
	}
	public LString getProductResourceName() throws ISMException{
		if( permitGet() )
			return new LString(Util.getStringFromBundle(ISMExceptionBundle.REPOV2_PRODUCT_RESOURCE));
		else
			throw new ResourceAccessException(getResourceName());
	}
	
	public String getPatchLevel() throws ISMException	{
		if( permitGet() )
			return null;		
		else
			throw new ResourceAccessException(getResourceName());
	}
	public String getVersion() throws ISMException	{
		if( permitGet() )
			return "2.0";
		else
			throw new ResourceAccessException(getResourceName());
	}	
	/**
	 * The server id is the display-name key, which create builds from the formatted system name.
	 */
	public LString getServerId() throws ISMException{
		if( permitGet() )
			return gDisplayName.getLString();
		else
			throw new ResourceAccessException(getResourceName());
	}
	/**
	 * Returns the port given at creation, including a value of 0 or less.
	 */
	public int getServerPort() throws ISMException	{
		if( permitGet() )
			return gPort;
		else
			throw new ResourceAccessException(getResourceName());
	}
		
	/**
	 * Lifecycle control is not offered: start, stop and restart always report false and do
	 * nothing.
	 */
	public boolean start() throws ISMException	{
		return false;
	}
	public boolean stop() throws ISMException{
			return false;
	}
		
	public boolean restart() throws ISMException	{
			return false;
	}
	
	/**
	 * Always reports enabled; setEnabled below ignores its argument.
	 */
	public boolean getEnabled() {
		return true;
	}
	
	public void setEnabled(boolean enabled){
	}
		
	
	/**
	 * Checks permission inline instead of through permitGet. The denial message is the service
	 * name rather than the resource name.
	 */
	public String getSystemName()	throws ISMException{
		if( Util.permitInvoke(svc_getRepoInfo) ){
			Util.auditLog(svc_getRepoInfo);
			return gSystemName;
		}
		else
			throw new ResourceAccessException(svc_getRepoInfo.toString());
	}
	public String getHost()	throws ISMException{
		if( Util.permitInvoke(svc_getRepoInfo) ){
			Util.auditLog(svc_getRepoInfo);
			return gHost;
		}
		else
			throw new ResourceAccessException(svc_getRepoInfo.toString());
	}
	
	/**
	 * A denial here uses the description as the exception message, unlike the product getters,
	 * which use the resource name.
	 */
	public boolean isPrimaryServer() throws ISMException{	
		if( permitGet() )
			return true;
		else
			throw new ResourceAccessException(getDescription());
	}	
	
	/**
	 * After the permission check, fetches the configuration and discards it, then returns 0
	 * whatever it holds.
	 */
	public int getRepoRetryCount() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
		return 0;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public int getRepoIndefLockWait() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
			return 0;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public int getRepoMaxLockDuration() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
		return  0;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public int getRepoRetryDelay() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
		return 0;
		}
		else
			throw new ResourceAccessException(getDescription());

	}
	
	public String getRepoConfigClassName() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
			return null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}
	
	public String getRepoConfigPath() throws ISMException{
		if( permitGet() ){
		getRepoV2Config();
			return null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}
	
	/**
	 * Reads the "driver" entry from the configuration; a null configuration gives null.
	 */
	public String getRepoDBDriver() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		return (val!=null)?val.getString("driver"):null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public String getRepoDBUrl() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		return (val!=null)?val.getString("dburl"):null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public String getRepoDBUser() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		return (val!=null)?val.getString("user"):null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	public String getRepoDBPassword() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		return (val!=null)?val.getString("password"):null;
		}
		else
			throw new ResourceAccessException(getDescription());

	}

	/**
	 * A missing "maxconns" entry gives 0. Non-numeric text makes Integer.parseInt throw
	 * NumberFormatException, which is not caught here.
	 */
	public int getRepoDBMaxConns() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		String temp = (val!=null)?val.getString("maxconns"):null;
		return (temp!=null)?Integer.parseInt(temp):0;
		}
		else
			throw new ResourceAccessException(getDescription());

	}
	
	/**
	 * Same rule as getRepoDBMaxConns, with the null test written the other way round.
	 */
	public int getRepoDBMinConns() throws ISMException{
		if( permitGet() ){
		Values val = getRepoV2Config();
		String temp = (val!=null)?val.getString("minconns"):null;
		return (temp==null)?0:Integer.parseInt(temp);
		}
		else
			throw new ResourceAccessException(getDescription());
	}
	
	
	public boolean isRepoFileSystemBased() throws ISMException{
		// Goes through getRepoConfigClassName, so the permission check and audit log apply and a
		// denial throws. A null class name compares false.
		String classname = getRepoConfigClassName();
		return "com.wm.app.repo.FSRepositoryConfig".equals(classname);
	}
	public boolean isRepoDatabaseBased() throws ISMException{
		String classname = getRepoConfigClassName();
		return "com.wm.app.repo.RDBRepositoryConfig".equals(classname);
	}
	
	
	/**
	 * An audit entry is written only when access is granted.
	 */
	boolean permitGet(){
		if( !Util.permitInvoke(svc_getRepoInfo)) {
			return false;
		}else{
			Util.auditLog(svc_getRepoInfo);
			return true;
		}
	}
	boolean permitSet(){
		return true;
	}
	
	String getResourceName() {
		return gSystemName;
	}
	
	String getDescription(){
		return gDescription;
	}
	
	/**
	 * Every configuration getter depends on this result; while it is null they return null or 0.
	 */
	Values getRepoV2Config() throws ISMException{
		return null;	// repository configuration is not available
	}


	// data members
	String gDescription;
	/**
	 * gHost and gPort are kept so that getObjectStatus can repeat the RMI probe.
	 */
	String gHost;
	int gPort;
	/**
	 * The service whose invoke permission gates the getters of this class.
	 */
	static final NSName svc_getRepoInfo  = NSName.create("wm.server.query:getRepoSettings");

}
