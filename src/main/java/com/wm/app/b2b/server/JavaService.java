package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JavaService represents a java service node in the {@link Namespace}.
 * This class proxies java services. This class also represents the
 * nodes of type <code>Pkg/ServiceName/java</code>.
 */

public class JavaService extends BaseService {
	/**
	 * Numeric codes exposed as public constants.
	 */
	public static final int JAVASRVC0001 = 1;
	public static final int JAVASRVC0002 = 2;
	public static final int JAVASRVC0003 = 3;

	/**
	 * java_data node field. Type: IData
	 */
	public static final String _JAVA_DATA = "java_data";
	/**
	 * class node field. Type: String
	 */
	public static final String _CLASS = "class";
	/**
	 * method node field. Type: String
	 */
	public static final String _METHOD = "method";

	// supported service method signatures
	static Class[] sig = new Class[2];
	/**
	 * Method signatures tried in validate(): sig is (Session, Values), nsig is (Values), osig is
	 * (Values, Values), idatasig is (IData).
	 */
	static Class[] nsig = new Class[1];
	static Class[] osig = new Class[2];
	static Class[] idatasig = new Class[1];
	static {
		// If a class lookup fails, the failure is only logged and that slot stays null, so later
		// method lookups against it will not match.
		try {
			sig[0] = Class.forName("com.wm.app.b2b.server.Session");
			sig[1] = Class.forName("com.wm.util.Values");
			osig[0] = sig[1];
			osig[1] = sig[1];
			nsig[0] = sig[1];
			idatasig[0] = Class.forName("com.wm.data.IData");
		} catch (Exception e) {
			JournalLogger.logCritical(1, 55, e);
		}

	}

	ServerClassLoader gLoader;
	boolean isValid = false;
	String gClass;
	String gMethod;
	boolean hasFrag = false;
	Class gTarget;
	Method method;
	boolean newstyle = false;
	boolean idatastyle = false;
	boolean isACLsInitialized = false;

	/**
	 * Constructor
	 * 
	 * @param pkg
	 *            - package which this java service belongs to
	 * @param name
	 *            - NSName of this java service
	 * @param svcvals
	 *            - Node Values needed to construct a java service
	 */
	public JavaService(Package pkg, NSName name, Values svcvals) {
		super(pkg, name, NSServiceType.create("java", "default"));
		setServiceSigtype(-1);
		setInputValidatorOptions(1);
		setOutputValidatorOptions(1);

		// This must run before the null check below, because it is what fills gClass and gMethod
		// from the node values.
		setNodeValues(svcvals);
		if ((gClass == null) || (gMethod == null)) {
			// these fields used to be in the node path
			// convert them to fragments
			hasFrag = true;
			// Without stored class and method values, the interface part of the node name becomes
			// the class name and the node part becomes the method name.
			gClass = name.getInterfaceName().toString();
			gMethod = name.getNodeName().toString();
		}
		String spec = null;
		if (spec != null) {
			setSpecification(NSName.create(spec, name.getNodeName()
					.toString()));
		}
	}

	/**
	 * Factory method to create a java service node.
	 * 
	 * @param pkg
	 * @param name
	 * @param svcvals
	 * @return the newly created java service, or null if invalid
	 */
	public static JavaService create(Package pkg, NSName name, Values svcvals) {
		if (name == null)
			return null;

		return new JavaService(pkg, name, svcvals);
	}

	/**
	 * Validate this java service. This method (a) updates the lock status to be
	 * the same for all java services in the node (b) loads the referenced
	 * java-class (c) locates the specified method and verifies that it is
	 * 'public' and 'static'
	 * 
	 * @throws ServiceSetupException
	 *             - if the requested class can not be loaded OR if the
	 *             requested method can not be located OR if the requested
	 *             method is not declared 'public' and 'static'
	 */
	public void validate() throws ServiceSetupException {
		// Lock state is refreshed before loading, so it is updated even when the class then fails
		// to load.
		updateLockState();
		isValid = false;
		try {
			// The loader is fetched again on every validate, so a replaced package loader is
			// picked up here.
			gLoader = ServerClassLoader.getPackageLoader(getPackageName());
			gTarget = gLoader.loadClass(gClass);
			if (gMethod == null)
				gMethod = "invoke";
		} catch (ClassNotFoundException e) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_CLASS, "", gClass);
		} catch (NoClassDefFoundError e) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_CLASS, "", gClass);
		} catch (Throwable e) {
			Server.logError(e);
			throw new ServiceSetupException("'" + gClass + "' >> "
					+ e.toString());
		}
		// Lookup order is (Session, Values) as sigtype 1, then (IData) as 4, then (Values) as 3,
		// then (Values, Values) as 2 with a warning. If a class declares several of these, the
		// first match wins.
		idatastyle = false;
		newstyle = false;
		try {
			try {
				method = gTarget.getMethod(gMethod, sig);
				setServiceSigtype(1);
			} catch (NoSuchMethodException e) {
			    try {
	                // try IData-style method
	                method = gTarget.getMethod(gMethod, idatasig);
	                // check its return type
	                if(method.getReturnType()!=void.class) {
	                    // An IData-style method must return void because baseInvoke returns the
	                    // same pipeline it passed in.
	                    throw new ServiceSetupException(ServiceSetupExceptionBundle.class, 
	                            ServiceSetupExceptionBundle.METHOD_NOT_DEFINED, "", gMethod);
	                }
	                idatastyle = true;
	                setServiceSigtype(4);
		        } catch (NoSuchMethodException e1) {
                    try {
                        // if that fails, try looking for a new-style method
                        method = gTarget.getMethod(gMethod, nsig);
                        newstyle = true;
	                    setServiceSigtype(3);
	                } catch (NoSuchMethodException e2) {
	                    // if that fails, try looking for an old-style method
	                    method = gTarget.getMethod(gMethod, osig);
	                    JournalLogger.logWarning(2, 55 , getNSName().toString());
	                    setServiceSigtype(2);
	                }
		        }
			}
		} catch (NoSuchMethodException e) {
			Object[] args = { gMethod, gClass };
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.NO_SUCH_METHOD, "",  args);
		} catch (Throwable e) {
			Server.logError(e);
			throw new ServiceSetupException(e.toString());
		}
		if (method == null)
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.METHOD_IS_NULL, "", gMethod );
		// The method is invoked with a null target, so it has to be static.
		if (!Modifier.isStatic(method.getModifiers()))
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.METHOD_IS_NOT_STATIC, "", gMethod );
		
		// ACLs are set up only on the first successful validation, not again when validate reruns
		// after a reload.
		if(!isACLsInitialized){
			initAcl();
		}

		// Set last, so any failure above leaves the service marked invalid.
		isValid = true;
	}

	/**
	 * Initializes the ACLs once.
	 */
	@Override
	protected void initAcl() {

		if (!isACLsInitialized) {
			super.initAcl();
			isACLsInitialized = true;
		}
	}

	/**
	 * A file that does not exist counts as writable; only an existing read-only file returns
	 * false.
	 */
	protected boolean areAllFilesWritable() {
		NSName nsName = getNSName();
		File srcDir = Server.getResources().getNSNodeSourceDir(
				getPackageName(), nsName);

		String fileName = nsName.getInterfaceNSName().getNodeName().toString();
		File srcFile = new File(srcDir, Strings.cat(fileName, ".java"));
		File nodeDir = ((Package) getPackage()).getStore().getNodePath(
				getNSName());

		File nodeNdfFile = new File(nodeDir, "node.ndf");
		File javaFragFile = new File(nodeDir, "java.frag");
		File[] sources = { srcFile, nodeNdfFile, javaFragFile };
		for (int i = 0; i < sources.length; i++) {
			if (sources[i].exists()) {
				if (!(sources[i]).canWrite())
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns the java services under the same interface that belong to this package, this service
	 * included.
	 */
	protected List getSiblingJavaServices() {
		NSName nsName = getNSName();
		NSName ifcName = nsName.getInterfaceNSName();
		NSInterface parentNode = (NSInterface) Namespace.current().getNode(
				ifcName);
		NSNode[] siblings = parentNode
				.getNodesByType(new NSType[] { getNodeTypeObj() });

		String pkg = getPackageName();
		List<NSService> javas = new ArrayList<NSService>();
		for (int i = 0; i < siblings.length; i++) {
			NSService svc = (NSService) siblings[i];
			if (svc.getServiceType().isJavaService()) {
				if (pkg.equals(svc.getPackage().getName())) {
					javas.add(svc);
				}
			}
		}

		return (javas);
	}

	protected void lock() {
		NSLockManager.lock(getNSName().getFullName(), "WM_NS_SYSTEM_USER",
				ServerAPI.getServerName());
	}

	protected void systemUnlock() {
		NSLockManager.systemUnLock(getNSName().getFullName(), false);
	}

	/**
	 * All java services of one interface share the same source files, so they are locked or
	 * unlocked together.
	 */
	public void updateLockState() {
		NSName nsName = getNSName();
		File srcDir = Server.getResources().getNSNodeSourceDir(
				getPackageName(), nsName);

		String fileName = nsName.getInterfaceNSName().getNodeName().toString();
		File srcFile = new File(srcDir, Strings.cat(fileName, ".java"));
		File nodeDir = ((Package) getPackage()).getStore().getNodePath(
				getNSName());

		File nodeNdfFile = new File(nodeDir, "node.ndf");
		File javaFragFile = new File(nodeDir, "java.frag");
		File[] sources = { srcFile, nodeNdfFile, javaFragFile };
		boolean all = areAllFilesWritable();

		List siblings = getSiblingJavaServices();
		Iterator siblingIt = siblings.iterator();
		JavaService sibling;
		all = true;

		// Stops at the first sibling with a read-only file; one such sibling is enough to lock
		// them all.
		while (all && siblingIt.hasNext()) {
			sibling = (JavaService) siblingIt.next();
			all = sibling.areAllFilesWritable();
		}

		// Each sibling is locked under the system user if any file is read-only, and
		// system-unlocked otherwise.
		Iterator lockIt = siblings.iterator();
		while (lockIt.hasNext()) {
			JavaService svc = (JavaService) lockIt.next();
			if (all) {
				svc.systemUnlock();
			} else {
				svc.lock();
			}
		}
	}

	/**
	 * Execute this java service. If the service has not yet been loaded,
	 * attempt to do so.
	 * 
	 * @throws Exception
	 *             - if a problem is encountered while attempting to load or
	 *             validate the service.
	 * @throws Exception
	 *             - if any exceptions are thrown during execution
	 */
	public Values baseInvoke(Values pipe) throws Exception {
		// If the result is already a Values it is returned as is; otherwise it is wrapped.
		IData id = baseInvoke((IData) pipe);
	    if (id != null && id instanceof Values) return (Values) id;
		return Values.use(id);
	}

	public boolean isInitialized() {
        return isValid;
	}

    public void setInitialized(boolean valid) {
        isValid = valid;
    }
    
    /**
     * Unlike baseInvoke, validation errors here are only logged, never thrown.
     */
    public void initializeService() {
        try {
            if (!isValid)
                validate();
        } catch (Exception e) {
            JournalLogger.logError(3, 55, new Object[] {
                    getNSName().toString(), e.toString() });
        }

    }

	public IData baseInvoke(IData pipe) throws Exception {

		// A defunct loader means the package was reloaded, so the class and method are resolved
		// again before the call.
		if (!isValid || gLoader.isDefunct()) {
			try {
				validate();
			} catch (Exception e) {
				Server.logError(e);
                throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_NOT_OPERATIONAL, "", getNSName()
						.toString());
			}
		}

		try {
			// IData-style services change the pipeline in place, so the input pipeline is the
			// result.
			if (idatastyle) {
                Object args[] = { pipe };
                method.invoke(null, args);
                return pipe;
			}
            Values res = null;
			if (newstyle) {
                Object args[] = { (pipe instanceof Values) ? (Values)pipe : Values.use(pipe) };
                res = (Values) method.invoke(null, args);
			} else {
				// Old-style services also receive the session of the current invocation.
				Object args[] = {InvokeState.getCurrentSession()
                             , (pipe instanceof Values) ? (Values)pipe : Values.use(pipe) };
				res = (Values) method.invoke(null, args);
			}
			if (res != null) {				
				// get rid of any specials
				res.remove("$errorInfo");
				res.remove("$errorDump");
				res.remove("$error");
				res.remove("$errorType");
				Exception e = (Exception)res.getPrivate("$exception");
				if (e!=null) throw e;
			}
			return(res);
		} catch (InvocationTargetException e) {
			// The exception thrown by the service itself is rethrown rather than the reflection
			// wrapper.
			Throwable t = e.getTargetException();
			if (t instanceof Exception)
				throw (Exception) t;
			else if (t instanceof UnsatisfiedLinkError)
                throw new InvocationTargetException(t, "Link Error:  " + t.getMessage());
			// Without a message, the simple class name is used, e.g.
			// "java.lang.StackOverflowError" gives "StackOverflowError".
			String msg = t.getMessage();
			if (Strings.isEmpty(msg)) {
				msg = t.getClass().getName();
				msg = msg.substring(msg.lastIndexOf(".") + 1);
			}
			throw new InvocationTargetException(e, msg);
		}
	}

	/**
	 * Returns the status of the java service and whether or not it is loaded.
	 * 
	 * @return true if loaded successfully, false if not.
	 */
	public boolean isValid() {
		return isValid;
	}

	/**
	 * Returns the class name of the java service.
	 * 
	 * @return the class name or null.
	 */
	public String getClassName() {
		return gClass;
	}

	/**
	 * Returns the method name of the java service.
	 * 
	 * @return the method name or null.
	 */
	public String getMethodName() {
		return gMethod;
	}

	/**
	 * Returns whether or not the service has a frag file or not.
	 * 
	 * @return <code>true</code> if the java service has an associated fragment
	 *         file (java.frag) <code>false</code> if the java services node is
	 *         contained within a node.ndf file.
	 */
	public boolean hasFrag() {
		return hasFrag;
	}

	public String toString() {
		return getNSName().toString();
	}

	public void setClassName(String s) {
		gClass = s;
	}

	public void setMethodName(String s) {
		gMethod = s;
	}

	// Add the service signature type to the NS store
	public IData getAsData() {
		// The signature type is stored with the node so it can be restored through setFromData.
		IData	values = super.getAsData();
		IDataCursor ic = values.getCursor();
		IDataUtil.put(ic, "svc_sigtype", getServiceSigtypeString());
		ic.destroy();
	
		return values;
	}
	
	public void setFromData( IData values )
	{
		super.setFromData(values);
		IDataCursor ic = values.getCursor();
		setServiceSigtype(IDataUtil.getString( ic, "svc_sigtype"));
		ic.destroy();

	}
	
	// Add the service signature type to the NS store
	public Values getValues() {
		Values values = super.getValues();
		values.put("svc_sigtype", getServiceSigtypeString());
		return values;
	}
	
	public void setValues(Values values )
	{
		super.setValues(values);
		setServiceSigtype(values.getString("svc_sigtype"));
	}
	
	public Values getNodeValues() {
		Values svals = super.getNodeValues();
		// With a java.frag file the class and method are kept there, so they are not written into
		// the node values.
		if (!hasFrag) {
			// only store this information if java specific frag
			// doesn't exist
			Object[][] javaData = { { _CLASS, gClass }, { _METHOD, gMethod }, };
			svals.put(_JAVA_DATA, new Values(javaData));
		}
		return svals;
	}

	// Load Java class and method from the NS store
	public void setNodeValues(Values val) {
		super.setNodeValues(val);
		// A nested java_data record takes precedence over top-level class and method fields.
		Values jdata = (Values) val.get(_JAVA_DATA);
		if (jdata != null) {
			gClass = jdata.getString(_CLASS);
			gMethod = jdata.getString(_METHOD);
		} else {
			gClass = val.getString(_CLASS);
			gMethod = val.getString(_METHOD);
		}
	}
	
	public SearchResult search(SearchCondition searchCondition) {
		SearchResult result = buildSearchResult();

		String searchString = searchCondition.getSearchString();
		SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
		switch (searchStringType) {
			case NODE:
				// search for node name
				result.addResult(searchNodeName(searchString));
				break;
			case FIELD:
				// search for field name
				result.addResult(searchFieldInSignature(searchString, false, null, null));
				break;
			case BOTH:
				// search for both
				result.addResult(searchNodeName(searchString));
				result.addResult(searchFieldInSignature(searchString, false, null, null));
				break;
			default:
				break;
		}

		return result;
	}

	public SearchResult searchForPath(SearchCondition searchCondition, com.wm.lang.ns.Namespace ns) {
		SearchResult result = buildSearchResult();

		String wmPath = searchCondition.getSearchString();
		WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);
		String parentRef = null;
		// Assumes the parsed path has at least one item; the first item's name, when present, is
		// the parent reference.
		if (pathItems[0].getNSName() != null && !pathItems[0].getNSName().isEmpty()) {
			parentRef = pathItems[0].getNSName();
		}

		StringBuilder newWmPath = new StringBuilder();
		WmPathItem item;
		for (int i = 0; i < pathItems.length; i++) {
			item = pathItems[i];
			newWmPath.append(item.toString());
		}

		result.addResult(searchFieldInSignature(newWmPath.toString(), true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));

		// Returns null rather than an empty result when nothing matched.
		if (result.getItems().isEmpty())
			return null;

		return result;
	}

}
