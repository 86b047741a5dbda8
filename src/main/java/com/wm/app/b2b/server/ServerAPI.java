package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * The ServerAPI class is a wrapper/gateway class for several of the purely
 * public server classes.
 */
public class ServerAPI {

	public static final int SERVIC0005 = 5;
	/**
	 * HTTP return code key for error code mappings
	 */
	public static final String HTTP_RETURNCODE_KEY = "ReturnCode";

	public static void registerContentHandler(String content_type, ContentHandlerFactory factory) {
		ContentManager.registerHandler(content_type, factory);
	}

	public static void removeContentHandler(String content_type) {
		ContentManager.removeHandler(content_type);
	}

	public static ContentHandler getContentHandler(String content_type) {
		ContentHandler ch;
		ch = ContentManager.getHandler(content_type);
		return (ch);

	}

	/**
	 * Log an exception.
	 *
	 * @param t The exception
	 */
	public static void logError(Throwable t) {
		Server.logError(t);
	}

	/**
	 * Log an exception in Values.
	 *
	 * @param v The exception with Values
	 */
	public static void logError(Values v) {
		// The exception is read from the private "$exception" entry; the Values must carry it
		// there.
		Throwable t = (Throwable) v.getPrivate("$exception");
		Server.logError(t);
	}

	/**
	 * Retrieve a log stream object.
	 *
	 * @param logfile The log file desired.
	 * @return The LogOutputStream object.
	 */
	public static LogOutputStream getLogStream(String logfile) {
		return LogManager.openLogFile(logfile);
	}

	/**
	 * Retrieve a log writer object.
	 *
	 * @param logfile The log file desired.
	 * @return The LogWriter object.
	 */
	public static LogWriter getLogWriter(String logfile) {
		return LogManager.openLogWriter(logfile);
	}

	/**
	 * Retrieve a log writer object.
	 *
	 * @param logfile The log file desired.
	 * @param encoding The character encoding to use.
	 * @return The LogWriter object.
	 */
	public static LogWriter getLogWriter(String logfile, String encoding) {
		return LogManager.openLogWriter(logfile, encoding);
	}

	/**
	 * Send e-mail from server.
	 *
	 * @param to The address to send to.
	 * @param from The address the message is from .
	 * @param subject The message subject.
	 * @param body The body of the mail.
	 */
	public static void sendMail(String to, String from, String subject, String body) {
		Server.sendMail(to, from, subject, body);
	}

	/**
	 * Get the File object pointing at the root Config directory of the server.
	 *
	 * @return The File object.
	 */
	public static File getServerConfigDir() {
		return Server.getConfDir();
	}

	/**
	 * Get the File object pointing at the Config directory of a package.
	 *
	 * @param pkgname The name of the package.
	 * @return The File object.
	 */
	public static File getPackageConfigDir(String pkgname) {
		return Server.getResources().getPackageConfigDir(pkgname);
	}

	/**
	 * Return the default user ftproot dir.
	 */
	public static final File getUserFtpRootDir() {
		return Server.getResources().getUserFtpRootDir();
	}

	/**
	 * Get the list of packages for the Server.
	 *
	 * @return A String array listing the packages.
	 */
	public static String[] getPackages() {
		return Server.getResources().getPackageList();
	}

	/**
	 * Get the Enabled list of packages for the Server.
	 *
	 * @return A String array listing the packages.
	 *
	 */
	public static String[] getEnabledPackages() {
		// A listed package counts only if PackageManager still knows it and its state is enabled;
		// unknown names are skipped.
		String[] wrk = Server.getResources().getPackageList();
		int limit = wrk.length;
		List list = new List();
		for (int i = 0; i < limit; i++) {
			Package p = PackageManager.getPackage(wrk[i]);
			if (p != null && p.getState().isEnabled())
				list.addElement(p.getName());
		}
		String[] o = new String[list.size()];
		list.copyInto(o);
		return o;
	}

	/**
	 * Routine to create and register a flow service into the Server.
	 *
	 * @param pkgname The name of the package to add this service to.
	 * @param svcname The name of the service.
	 * @param root The top-level FlowNode object for the code of service.
	 * @param sig The signature of the service.
	 * @throws ServiceSetupException If there is a problem adding service.
	 */
	public static void registerFlowService(String pkgname, NSName svcname, FlowRoot root, NSSignature sig)
			throws com.wm.app.b2b.server.ServiceSetupException {

		registerFlowService(pkgname, svcname, root, sig, (Values) null);
	}

	/**
	 * Routine to create and register a flow service into the Server.
	 *
	 * @param pkgname The name of the package to add this service to.
	 * @param svcname The name of the service.
	 * @param root The top-level FlowNode object for the code of service.
	 * @param sig The signature of the service.
	 * @param originURI The origin URI; if set, the service is made unmodifiable.
	 */
	public static void registerFlowService(String pkgname, NSName svcname, FlowRoot root, NSSignature sig,
			String originURI) throws com.wm.app.b2b.server.ServiceSetupException {
		Package pkg = PackageManager.getPackage(pkgname);
		Namespace ns = Namespace.current();

		// Both flow overloads create the node with type flow/unknown.
		FlowSvcImpl svc = (FlowSvcImpl) (ns.createService(pkg, svcname, NSServiceType.create("flow", "unknown")));
		// A null service is only logged at debug level; registration still goes ahead with null.
		if (svc == null)
			JournalLogger.logDebug(SERVIC0005, 26);
		else {
			// Setting an origin URI also makes the service unmodifiable.
			if (originURI != null) {
				svc.setOriginURI(originURI);
				svc.setModifiable(false);
			}
			svc.setFlowRoot(root);
			// only install this if one doesn't already exist
			if (svc.getSpecification() == null) {
				svc.setSignature(sig);
			}
		}

		PackageManager.registerBaseService(pkg, svc, true);
	}

	/**
	 * Routine to create and register a flow service into the Server.
	 *
	 * @param pkgname The name of the package to add this service to.
	 * @param svcname The name of the service.
	 * @param root The top-level FlowNode object for the code of service.
	 * @param sig The signature of the service.
	 * @param vals The node values for this service.
	 */
	public static void registerFlowService(String pkgname, NSName svcname, FlowRoot root, NSSignature sig, Values vals)
			throws com.wm.app.b2b.server.ServiceSetupException {
		Package pkg = PackageManager.getPackage(pkgname);
		Namespace ns = Namespace.current();

		FlowSvcImpl svc = (FlowSvcImpl) (ns.createService(pkg, svcname, NSServiceType.create("flow", "unknown")));
		if (svc == null)
			JournalLogger.logDebug(SERVIC0005, 26);
		else {
			// Node values are applied before the flow root, so setFlowRoot runs on the configured
			// service.
			if (vals != null)
				svc.setNodeValues(vals);
			svc.setFlowRoot(root);
			// only install this if one doesn't already exist
			if (svc.getSpecification() == null) {
				svc.setSignature(sig);
			}
		}

		PackageManager.registerBaseService(pkg, svc, true);
	}

	/**
	 * Routine to create and register a non-flow service into the Server.
	 *
	 * @param pkgname The name of the package to add this service to.
	 * @param svcname The name of the service.
	 * @param validate The validate flag passed to the package manager.
	 * @param type The type of the service.
	 * @param classname The solution class containing the service.
	 * @param methodname The method in said class for the service.
	 * @param vals The node values for this service.
	 * @throws com.wm.app.b2b.server.ServiceSetupException If there was an error
	 *          thrown while setting up
	 */
	public static void registerService(String pkgname, NSName svcname, boolean validate, NSServiceType type,
			String classname, String methodname, Values vals) throws com.wm.app.b2b.server.ServiceSetupException {
		PackageManager.registerService(pkgname, svcname, validate, type, classname, methodname, vals);
	}

	/**
	 * API to register a non-service node natively into the Server.
	 *
	 * @param pkgName The name of the package to add this node to.
	 * @param nsName The namespace name for this node.
	 * @param rec The NSRecord for this node.
	 * @throws com.wm.app.b2b.server.ServiceSetupException When there are problems
	 *          adding the record.
	 */
	public static void registerNSRecord(String pkgName, NSName nsName, NSRecord rec)
			throws com.wm.app.b2b.server.ServiceSetupException {
		Package pkg = PackageManager.getPackage(pkgName);
		Namespace ns = Namespace.current();

		// The record gets its package and name before either branch, so both the new-node and
		// replace paths see them.
		rec.setPackage(pkg);
		rec.setNSName(nsName);
		// A new node is written to the package's node.ndf first and only then added to the
		// namespace, so a failed write leaves the namespace unchanged.
		if (!ns.nodeExists(nsName)) {
			Values recVal = new Values();
			recVal.put("record", rec.getValues());
			try {
				pkg.getStore().addToNode(nsName, "node.ndf", recVal);
				ns.makeNode(rec);
			} catch (IOException ioe) {
				throw new com.wm.app.b2b.server.ServiceSetupException(ioe);
			} catch (NSException nse) {
				throw new com.wm.app.b2b.server.ServiceSetupException(nse);
			}
		} else {
			// An existing node is replaced in memory only; nothing is written to the store.
			ns.putNode(rec, pkg);
		}
	}

	public static String getServerName() {
		try {
			// Any lookup failure yields null rather than an exception.
			return (Config.getLocalHost().getHostName());
		} catch (Exception e) {
			return (null);
		}
	}

	public static int getCurrentPort() {
		Socket s = InvokeState.getCurrentSocket();
		if (s != null)
			return (s.getLocalPort());
		// -1 means the current invocation has no socket.
		return (-1);
	}

	public static String[] getAuditContext() {
		InvokeState state = InvokeState.getCurrentState();
		// Assumes an invoke state exists on this thread; with none this throws
		// NullPointerException.
		IAuditRuntime auditRuntime = state.getAuditRuntime();
		return auditRuntime.getContextStack();
	}

	public static boolean checkAcl(String aclName, String userName) {
		User user = UserManager.getUser(userName);
		return ACLManager.allow(aclName, user);
	}
}
