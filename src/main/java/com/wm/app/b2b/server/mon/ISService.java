/*
 * Exposes one named service from the server namespace as a managed object. getService resolves the
 * name and its owning package, and create builds the descriptive message keys and an initial
 * status before calling the constructor. Most accessors go through getService(), which checks and
 * audit-logs permission on the service-info service. It then resolves the service again from the
 * Namespace on every call, so answers track the current registration. Usage figures come from the
 * server statistics table through getSvcUsage and are parsed, with parse failures giving 0 or
 * null. The universal-name setters need a minimum build version, re-register the service and store
 * it back in its package.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Trace;
import com.wm.util.Values;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *	This class implements an IS Service as a managed object in the 
 *  Monitoring Service Layer. Objects of this class expose interfaces 
 *  for getting service information.
 */
public class ISService extends OMIManagedObject{

	/**
	 * Protocol ids passed to the per-protocol statistics methods below.
	 */
	public static final int PROTOCOL_HTTP = 1;
	public static final int PROTOCOL_HTTPS= 2;
	public static final int PROTOCOL_SOAP = 3;
	public static final int PROTOCOL_FTP = 4;
	public static final int PROTOCOL_EMAIL = 5;
	public static final int PROTOCOL_BROKERXPORT = 6;
	
	/**
	 * Returns null when the name does not parse or no service is registered under it; otherwise
	 * the package is found from the service's package name.
	 */
	public static ISService getService(String serviceName) throws ISMException{
		NSName svcName = NSName.create(serviceName);
		if (svcName == null) return null;
		BaseService bs = Namespace.getService(svcName);
		if (bs != null) {
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(bs.getPackageName());
			return create(pkg, serviceName);
		}
		else
			return null;
	}
	
	/**
	 * Both the system name and the display name are the service's full name; the implementation
	 * version is the package version.
	 */
	static ISService create(com.wm.app.b2b.server.Package pkg,String svcName) throws ISMException{
		NSName svc = NSName.create(svcName);
		// build and set the display name
		MessageKey displayName = new MessageKey(svc.getFullName());
		// build and set the description
		MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_SERVICE),ISMExceptionBundle.IS_SERVICE);
		// build and set the contact information
		MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
												ISMExceptionBundle.CONTACT_LOCATION);
		ISServer.getServerLocation();	
		// build a message key for the implementation vendor
		MessageKey implementationVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),ISMExceptionBundle.IMPL_VENDOR);
		// build a message key for the implementation version
		MessageKey implementationVersion = new MessageKey(pkg.getVersion());		
		// build and set the service status
		MessageKey objectStatus = getSvcStatus(pkg,svc);		
		// Records the creation time, not the time the status was observed to change.
		long lastStatusChange = System.currentTimeMillis();

		ISService svcObj = new ISService(svc.getFullName(),displayName,objectDescription,contactInfo,
				implementationVendor, implementationVersion, objectStatus, lastStatusChange,
				pkg,svc);
		return svcObj;
	}	
		
	/**
	 * Decision order: an unregistered service is UNKNOWN; an available one is OPERATIONAL. An
	 * unavailable service that the package state does not show as loaded is FAILED, and any other
	 * unavailable service is UNKNOWN. Any Throwable, for example from a null package, also gives
	 * UNKNOWN, but with bundle text as the default value instead of the literal word.
	 */
	static MessageKey getSvcStatus(com.wm.app.b2b.server.Package pkg, NSName svc){
		MessageKey messagekey;
		// 	get/check Service Status 
		try{
			BaseService bs = Namespace.getService(svc);
			if (bs == null) {
				messagekey = new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);				
			}
			else {
				if (bs.isAvailable()) {
					messagekey = new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
				}
				else {
					if (!pkg.getState().isLoaded(svc)) {
						messagekey = new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);				                  
					}
					else
						messagekey = new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
				}
			}
		}catch(Throwable t){
			messagekey = new MessageKey( Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN),
									ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
		}
		
		return messagekey;
	}
	
	/**
	 * Fetches the statistics of every service and scans for a row whose "name" matches the system
	 * name, ignoring case. Returns null when no row matches. A denial throws instead of returning
	 * null.
	 */
	Values getSvcUsage() throws ResourceAccessException{
		if( !Util.permitInvoke(svc_svcStats))
				throw new ResourceAccessException(svc_svcStats.toString());
		else{
			Util.auditLog(svc_svcStats);
			Values out = Statistics.getSvcStatValues(false);
			Values[] svcUsage = (Values[])out.get("SvcStats");
			for(int i =0;i<svcUsage.length;i++){
				if(gSystemName.equalsIgnoreCase(svcUsage[i].getString("name")))
					return svcUsage[i];
			}
		}
		return null;
	}
	
	ISService(	String systemName,MessageKey displayName,MessageKey objectDescription,MessageKey contactInfo,
					MessageKey implementationVendor, MessageKey implementationVersion,
					MessageKey objectStatus,  long lastStatusChange,		
					com.wm.app.b2b.server.Package pkg,NSName svcName) 
			throws ISMException{
		super(displayName,objectDescription,contactInfo,
				implementationVendor,implementationVersion,objectStatus,lastStatusChange,systemName);
		gPkg = pkg;
		gSvc = svcName;
	}	
	
	public String getSystemName(){
		return gSystemName;
	}
	
   
	/**
	 * Recomputes the status on each call; any exception is swallowed and reported as null.
	 */
	public String getObjectStatus() {
		// recheck to decide.
		try{
			return getSvcStatus(gPkg,gSvc).getDefaultValue();
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Tests flow, then Java, then specification types; any other type keeps the unknown-type text.
	 * Throws if the service is missing or access is denied.
	 */
	public LString getType() throws InexistentServiceException, ResourceAccessException {

		BaseService bs = getService();
		NSServiceType type = bs.getServiceType();
		
		String serviceType = Util.getStringFromBundle(ISMExceptionBundle.UNK_SERVICE_TYPE);
		if (type.isFlowService())
			serviceType = Util.getStringFromBundle(ISMExceptionBundle.FLOW_SERVICE_TYPE);
		else if (type.isJavaService())
			serviceType = Util.getStringFromBundle(ISMExceptionBundle.JAVA_SERVICE_TYPE);
		else if (type.isSpecService()) {
			serviceType = Util.getStringFromBundle(ISMExceptionBundle.SPEC_SERVICE_TYPE);
		}
		
		return new LString(serviceType);
	}	
	
	/**
	 * Guards the universal-name methods: builds below CONGO_VERSION throw
	 * ISMUnimplementedException before any lookup.
	 */
	private void checkVersion() throws ISMUnimplementedException{
		if(Build.getInternalVersion() < Build.CONGO_VERSION)
			throw new ISMUnimplementedException();
	}
	
	public String getUniversalNameLocalPart()
			throws ISMException{		
		checkVersion();
		BaseService bs = getService();
		QName univsName = bs.getUniversalName();
		if (univsName != null){
			Name name = univsName.getLocalName();
			if (name != null)
				return name.toString();
		}
		return null;
	}
	
	/**
	 * Keeps the current local part, or null if there is no universal name yet. The service is
	 * re-registered and then stored in its package, in that order, so that the namespace and the
	 * package record agree.
	 */
	public void setUniversalNameNSPart(String NSPart )
			throws ISMException{
		checkVersion();
		BaseService bs = getService();
		QName univsName = bs.getUniversalName();
		QName newUnivsName = null;
		if (univsName!=null){
			Name name = univsName.getLocalName();
			newUnivsName = QName.create(NSPart, name == null ? null : name.toString());
		}
		else{
			newUnivsName = QName.create(NSPart,null);
		}
		bs.setUniversalName(newUnivsName);
		bs.register();
		gPkg.setServiceInfo( bs.getNSName(), bs );		
	}
	
	/**
	 * Mirror of setUniversalNameNSPart: keeps the current namespace, or null if none, and replaces
	 * only the local part.
	 */
	public void setUniversalNameLocalPart(String localPart )
			throws ISMException{
		checkVersion();
		BaseService bs = getService();
		QName univsName = bs.getUniversalName();
		QName newUnivsName = null;
		if (univsName!=null){
			String name = univsName.getNamespace();
			newUnivsName = QName.create(name,localPart);
		}
		else{
			newUnivsName = QName.create(null,localPart);
		}
		bs.setUniversalName(newUnivsName);
		bs.register();
		gPkg.setServiceInfo( bs.getNSName(), bs );
	}
	
	public String getUniversalNameNSPart()
			throws ISMException{
		checkVersion();
		BaseService bs = getService();
		QName univsName = bs.getUniversalName();
		if (univsName != null)
			return univsName.getNamespace();
		return null;		
	}
	
	public boolean IsStateless() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.isStateless();
	}
	
	
	/**
	 * For a non-Java service the cast throws ClassCastException, which is caught, so the method
	 * returns null.
	 */
	public String getJavaMethod() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();

		try{
			JavaService js = (JavaService)bs;			
			return js.getMethodName();
		}catch(Exception e){
		}
		return null;
	}
	
	public String getJavaClass() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		try{
			JavaService js = (JavaService)bs;		
	   		return js.getClassName();
		}catch(Exception e){
		}
		return null;
	}
	
	public String getACL() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.getAclGroup();
	}

	public boolean doesEnforceInternalACL() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.checkAclsInternally();
	}
	
	/**
	 * Returns the template file's absolute path as resolved by the file API.
	 */
	public String getOutputTemplate() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		
		return bs.getTemplateFile().getAbsolutePath();
	}
	public String getTemplateType() throws InexistentServiceException, ResourceAccessException {
			BaseService bs = getService();
		return bs.getTemplateType();
	}
		
	public boolean doesCaching() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.isCacheEnabled();
	}
	public boolean doesCachingPrefetch() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.isPrefetchEnabled();		
	}
	public int getCachingExpiration() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.getCacheTTL();				
	}
	
	public int getPrefetchActivate() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.getPrefetchLevel();
	}
	

	public String getLoadError() throws InexistentServiceException, ResourceAccessException {
		BaseService bs = getService();
		return bs.getLoadErr();				
	}
	
	/**
	 * Permission is checked and audit-logged before the lookup. The InexistentServiceException
	 * thrown inside the try is caught by the catch and replaced with one carrying gSystemName,
	 * which create sets to the same full name.
	 */
	BaseService getService() throws InexistentServiceException, ResourceAccessException{
		if( !Util.permitInvoke(svc_svcInfo))
				throw new ResourceAccessException(svc_svcInfo.toString());
		else{
			Util.auditLog(svc_svcInfo);
			try{
				BaseService bs = Namespace.getService(gSvc);
				if(bs == null)
					throw new InexistentServiceException(gSvc.getFullName());
				return bs;
			}catch(Throwable t){
				throw new InexistentServiceException(gSystemName);			
			}
		}
	}
	
	/**
	 * Returns null when no statistics row exists or when the last-access text is missing or the
	 * "&nbsp;" placeholder. Parse failures are logged and give null.
	 */
	public Date getLastRan() throws ResourceAccessException {
		Values v = getSvcUsage();
		if (v == null)
			return null;

			try{
			String accessLast = v.getString("sAccessLast");
						// A missing value or the "&nbsp;" placeholder means the service has no
						// recorded last run.
						if(accessLast == null || "&nbsp;".equalsIgnoreCase(accessLast.trim()))
								return null;
				// The formatter is shared, and SimpleDateFormat is not thread-safe, so parsing is
				// serialised on it.
				synchronized (sdf) {
					return sdf.parse(accessLast);
				}
			}catch(Exception e){
				JournalLogger.logError(9999, 98, e);
			}			
		return null;
	}
	
	/**
	 * The "sRunning" entry is parsed as a long; a missing or non-numeric value gives 0.
	 */
	public long getCurrentlyRunning() throws ResourceAccessException {
		
		Values v = getSvcUsage();
		if (v == null)
			return 0;
		try{
			return Long.parseLong(v.getString("sRunning"));
		}catch(Exception e){
		}
		return 0;
	}
	
	/**
	 * Total invocations come from "sAccessTotal"; a missing or non-numeric value gives 0.
	 */
	public long getCount() throws ResourceAccessException {
		Values v = getSvcUsage();
		if (v == null)
			return 0;
		try{			
			return Long.parseLong(v.getString("sAccessTotal"));
		}catch(Exception e){
		}
		return 0;
	}

	/**
	 * A denial returns 0 instead of throwing, and no audit entry is written.
	 */
	public long getCulmulativeRunTime(){
		if( !Util.permitInvoke(svc_svcInfo))
				return 0;
		else{
			return Statistics.getCulmulativeRunTime(gSvc);
		}
	}
	
	public long getPerProtocolCulmulativeRunTime(int protocolId){
		if( !Util.permitInvoke(svc_svcInfo))
				return 0;
		else{		
			return Statistics.getPerProtocolCulmulativeRunTime(gSvc,protocolId);
		}
	}
	
	public long getPerProtocolNumInvokes(int protocolId){
		if( !Util.permitInvoke(svc_svcInfo))
				return 0;
		else{
			return Statistics.getPerProtocolNumInvokes(gSvc,protocolId);		
		}
	}
	
	/**
	 * The retry and error counters are read with no permission check.
	 */
	public long getRetryCount(){
		return Statistics.getNumServiceRetries(gSvc);
	}
	
	public long getTransientErrorCount(){
		return Statistics.getNumTransientErrors(gSvc);
	}
	
	public long getErrorCount(){
		return Statistics.getNumServiceErrors(gSvc);
	}

	
	/**
	 * Same gate as getService, without the lookup; an audit entry is written only when access is
	 * granted.
	 */
	boolean permitGet(){
		if( !Util.permitInvoke(svc_svcInfo)) {
			return false;
		}else{
			Util.auditLog(svc_svcInfo);
			return true;
		}
	}
	boolean permitSet(){
		return true;
	}
	
	String getResourceName() {
		return gSystemName;
	}
	
	// static class data members
	static final NSName svc_svcInfo  = NSName.create("wm.server.services:serviceInfo");
	/**
	 * The service whose permission gates getSvcUsage, and with it every usage-based getter.
	 */
	static final NSName svc_svcStats  = NSName.create("wm.server.query:getServiceStats");
	/**
	 * The pattern is read from server configuration when the class loads; one static instance
	 * serves all threads, hence the synchronized parse.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt"));

	// instance data members
	com.wm.app.b2b.server.Package gPkg;
	/**
	 * Only the name is kept, not the service object, so each accessor resolves the service again.
	 */
	NSName gSvc;
		
	
}
