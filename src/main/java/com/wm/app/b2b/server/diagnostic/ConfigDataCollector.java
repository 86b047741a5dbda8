package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFormatter;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/*
 * This class collects the server configuration data for diagnostic situations.
 */
public class ConfigDataCollector {
	private static final String PKG_COL1_FMT = "%-50s"; 			// package name
	private static final String PKG_COL2_FMT = "%-18s";				// version
	private static final String PKG_COL3_FMT = "%-7s";				// enabled
	private static final String PATCH_COL1_FMT = "   %-24s"; 		// patch name
	private static final String PATCH_COL2_FMT = " %-18s";			// patch version
	
	private static final String JDBC_COL1_FMT = "%-30s";			// JDBC Function
	private static final String JDBC_COL2_FMT = "  %-30s";	 		// JDBC Pool Name  
	private static final String JDBC_COL3_FMT = "  %-65s";	 		// Database URL 
	private static final String JDBC_COL4_FMT = "  %-30s";			// User Id
	private static final String JDBC_COL5_FMT = "  %11s";	 		// Minimum Connections: 
	private static final String JDBC_COL6_FMT = "  %11s"; 			// Maximum Connections: 
	private static final String JDBC_COL7_FMT = "  %12s";	 		// Idle timeout   
	private static final String JDBC_COL8_FMT = "  %-45s";	 		// Driver Alias  
	private static final String JDBC_COL9_FMT = "  %-45s";	 		// Driver Class Name 
	
	private static final String SVC_COL1_FMT = "%-25s";				// Package
	private static final String SVC_COL2_FMT = "  %-40s";			// Service Name
	private static final String SVC_COL3_FMT = "  %-9s";			// Stateless
	private static final String SVC_COL4_FMT = "  %-7s";			// Caching 
	private static final String SVC_COL4a_FMT = "  %-9s";			// Cache TTL 							
	private static final String SVC_COL5_FMT = "  %-8s";			// Prefetch
	private static final String SVC_COL5a_FMT = "  %-8s";			// Prefetch Level 
	private static final String SVC_COL6_FMT = "  %-14s";			// Enable Auditing 
	private static final String SVC_COL7_FMT = "  %-21s";			// Log on	
	private static final String SVC_COL8_FMT = "  %-16s";			// Include pipeline
	
	private static final String PORT_COL1_FMT = "%-30s";			// Port                          
	private static final String PORT_COL2_FMT = "  %-8s";			// Protocol                            
	private static final String PORT_COL3_FMT = "  %-7s";			// Primary                            
	private static final String PORT_COL4_FMT = "  %-18s";			// Type                             
	private static final String PORT_COL5_FMT = "  %-7s";			// Enabled                             
	private static final String PORT_COL6_FMT = "  %-9s";			// Listening                            
	private static final String PORT_COL7_FMT = "  %-30s";			// Package                             
	private static final String PORT_COL8_FMT = "  %-30s";			// Provider                             
	
	/**
	 * Collects the server configuration data for diagnostic purposes. The data
	 * collected is the essential server configuration needed for debugging.
	 * 
	 * @param zip	True if output is to be in the form of a zip file.
	 * @param out	If zip is true then this must be a ZipOutputStream, 
	 * else a ByteArrayOutputStream.
	 */
	public static void getConfigData(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		// get server about info (system, software and environment)
		getServerAbout(zip, out);
		
		// get service info
		getServiceInfo(zip, out);
		
		// get trigger info
		if (RuntimeDataCollector.isPubSubLicense()) {
			// Trigger information is gathered only when a Pub/Sub license is present.
			getTriggerInfo(zip, out);
		}
		
		// get jdbc pool info
		getJDBCPoolInfo(zip, out);
		
		// get port info
		getPortsInfo(zip, out);
		
		// get server config file
		getServerConfig(zip, out);

		// get caching config file(s)
		getCacheConfigFiles(zip, out);
		
		// get auditing config file(s)
		getAuditConfigFiles(zip, out);

		// get license info
		getLicenseDetails(zip, out);

		// get system properties
		getSysProperties(zip, out);		
		
		// get package and update info
		getUpdates(zip, out);

		// get profile config file(s)
		getProfileConfigFiles(zip, out);
		
		// get Trading Networks data
		try {
			// Trading Networks collection runs last, and its failures are only logged, so they
			// never abort the data gathered before it.
			getTradingNetworksData(zip, out);
		} catch (Exception ex) {
			Server.logError(ex);
		}
	}
	
	/*
	 * Gather the JDK, OS, and Server version data. 
	 */
	private static void getServerAbout(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			// write header
			DiagUtil.printHeader(writer, "webMethods Integration Server About Information");
			
			// write system info
			writer.println("System");
			writer.println("--------");
			IData sysInfo = Server.getSysInfoIData();
			if (sysInfo != null) {
				IDataCursor cur = sysInfo.getCursor();
				while (cur.hasMoreData()) {
					cur.next(); 
					writer.println(cur.getKey() + ": " + IDataUtil.getString(cur, cur.getKey()));
				}
				cur.destroy();
			} else {
				writer.println("Not Available");
			}
			writer.println();
			
			// write version info
			Properties props = System.getProperties();
			writer.println("Software");
			writer.println("--------");
			writer.println("Product: webMethods Integration Server");
			writer.print("Version: ");
			writer.println(Build.getVersion());
			writer.print("Build: ");
			writer.println(Build.getBuild());
			writer.print("Updates: ");
			writer.println(props.getProperty("wm.server.updates", "None"));
			writer.print("SSL: ");
			int ssl = Context.getSSLSupport();
			// Any value other than 1 is reported as standard strength.
			if (ssl == 1) {
				writer.println("Strong (128-bit)");
			} else {
				writer.println("Standard (40-bit)");
			}
			writer.println();
			
			// write java and os property info
			writer.println("Server Environment");
			writer.println("------------------");
			writer.print("Java Version: ");
			writer.println(props.getProperty("java.version") + " (" + props.getProperty("java.class.version") + ")");
			writer.print("Java Vendor: ");
			writer.println(props.getProperty("java.vendor")); 
			writer.print("Java Home: ");
			writer.println(props.getProperty("java.home")); 
			writer.print("Java Classpath: ");
			writer.println(props.getProperty("java.class.path")); 
			writer.print("Server Classpath: ");
			writer.println(props.getProperty("wm.server.class.path")); 
			writer.println(); 
			writer.print("OS: ");
			writer.println(props.getProperty("os.name"));
			writer.print("OS Platform: ");
			writer.println(props.getProperty("os.arch")); 
			writer.print("OS Version: ");
			writer.println(props.getProperty("os.version")); 
			writer.print("Current User: ");
			writer.println(props.getProperty("user.name")); 
			writer.print("Working Dir: ");
			writer.println(props.getProperty("user.dir")); 
			writer.flush();
			writer.close();
			
			// return data
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/ServerAbout.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
				baosout.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			baos = null;
			writer = null;
		}
	}
	
	/*
	 * Gather the port configuration information.
	 */
	private static void getPortsInfo(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);
		try {
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();
			// With no listeners (null when none is registered), nothing is written, not even an
			// empty Ports.txt entry.
			if (listeners == null || listeners.length == 0) {
				return;
			}
			
			// Write header
			DiagUtil.printHeader(writer, "Ports Configuration Information");
			
			// Output is tabular unless the system property is set to something other than "true",
			// compared case-insensitively. A missing property means tabular.
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));
			if (tabular) {
				// print the listeners in tabular format
				getPortsInfo_Tabular(listeners, writer); 
			} else {
				// printing the listeners in long format (a single entry per port/setting)
				Values props = null;
				String type = null;
				String port = null;
				String protocol = null;
				
				for (int i=0; i<listeners.length; i++) {
					props = listeners[i].getProperties();
					port = props.getString("port");
					protocol = listeners[i].getProtocol();
					if ("HTTP-Diagnostic".equals(protocol)) {
						// report the diagnostic port as HTTP
						protocol = "HTTP";
					} else if ("EMail".equals(protocol)) {
						// build a receiving email address from the user name and host
						port = props.getString("user") + "@" + props.getString("host");
					}
					
					writer.print("Port: ");
					writer.println(port); 
					writer.print("Primary: ");
					writer.println(listeners[i].isPrimary());
					writer.print("Provider: ");
					writer.println((String)props.get("provider")); 
					writer.print("Protocol: ");
					writer.println(protocol); 
					writer.print("Type: ");
					type = (String)props.get("listenerType");
					if (type == null) {
						type = "Regular";
					} else if ("registration".equals(type)) {
						type = "Registration";
					} else if ("proxy".equals(type)) {
						type = "Proxy";
					}
					writer.println(type);
					writer.print("Package: ");
					writer.println(listeners[i].getPackage()); 
					writer.print("Enabled: ");
					writer.println(listeners[i].isEnabled()); 
					writer.print("Listening: ");
					writer.println(listeners[i].isListening()); 
					writer.println("-----------------------------------------------------");
					writer.println();
				}
			}
			
			writer.flush();
			writer.close();
			
			// return data
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/Ports.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
				baosout.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			baos = null;
			writer = null;
		}
	}
	
	
	/*
	 * Gather the port configuration information in tabular format.
	 */
	private static void getPortsInfo_Tabular(ServerListenerIf[] listeners, PrintWriter writer) 
		throws ZipException, IOException {
		Values props = null;
		String type = null;
		String port = null;
		String protocol = null;

		// This must match PORT_COL1_FMT through PORT_COL8_FMT joined together: eight columns
		// separated by two spaces.
		String fmt = "%-30s  %-8s  %-7s  %-18s  %-7s  %-9s  %-30s  %-30s";
		writer.format(fmt, "Port", "Protocol", "Primary", "Type", "Enabled", "Listening", "Package", "Provider");
		writer.println();
		writer.format(fmt, "----", "--------", "-------", "----", "-------", "---------", "-------", "--------");
		writer.println();
		
		for (int i=0; i<listeners.length; i++) {
			props = listeners[i].getProperties();
			port = props.getString("port");
			protocol = listeners[i].getProtocol();
			
			if ("HTTP-Diagnostic".equals(protocol)) {
				protocol = "HTTP";
			} else if ("EMail".equals(protocol)) {
				port = props.getString("user") + "@" + props.getString("host");
				// Only email ports are truncated, because user@host is the only port value that
				// can grow past the 30 character column.
				port = rightTruncate(port, 30);
			}
			
			String primary = Boolean.toString(listeners[i].isPrimary());
			
			// Truncation runs before the null check, so a missing listenerType still becomes
			// "Regular". The compare against "registration" and "proxy" still works because those
			// are shorter than 18 characters and are never truncated.
			type = leftTruncate((String)props.get("listenerType"), 18);
			if (type == null) {
				type = "Regular";
			} else if ("registration".equals(type)) {
				type = "Registration";
			} else if ("proxy".equals(type)) {
				type = "Proxy";
			}
			
			String enabled = Boolean.toString(listeners[i].isEnabled());
			String listening = Boolean.toString(listeners[i].isListening());
			String pkg = leftTruncate(listeners[i].getPackage(), 30);
			String provider = leftTruncate((String)props.get("provider"), 30);
			
			writer.format(fmt, port, protocol, primary, type, enabled, listening, pkg, provider);
			writer.println();
		}
	}
	
	/*
	 * Gather the JDBC Pool configuration information.
	 */
	private static void getJDBCPoolInfo(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		String filename = "config/JDBCPools.txt";
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		String[] fn = null;
		boolean error = false; 
		
		baos = new ByteArrayOutputStream();
		writer = new PrintWriter(baos);
		
		DiagUtil.printHeader(writer, "JDBC Pools - Configuration");
		
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		try { 
			fn = admin.getAllFunctionAliases();
		} catch (SQLException sqlex) {
			// If the alias list cannot be read, only the header and stack trace are written to
			// JDBCPools.txt, and no pool rows follow.
			error = true;
			writer.println();
			writer.println("   *** ERROR reading functional aliases ***");
			sqlex.printStackTrace(writer);
			writer.println();
		}
		if (error) {
			// Error getting the function aliases. Write the
			// error to the file and exit
			writer.flush();
			writer.close();
			// The buffer is written first and closed afterwards, so the error text still reaches
			// the output.
			DiagUtil.write(zip, out, baos, "config/JDBCPools.txt");
			baos.close();
			baos = null;
			return;
		}
			
		try {
			// These widths equal JDBC_COL1_FMT through JDBC_COL9_FMT. The header, dashed rows and
			// each row from getPoolInfo_Tabular share this one string, so their columns line up.
			String fmt = "%-30s  %-30s  %-65s  %-30s  %11s  %11s  %12s  %-45s  %-45s";
			
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));
			if (tabular) {
				writer.format(fmt, "", "", "", "", "    Minimum", "    Maximum", "Idle Timeout", "", "");
				writer.println();
				writer.format(fmt, "JDBC Function", "JDBC Pool Name", "Database URL", "User Id", "Connections"
						, "Connections", "Milliseconds", "Driver Alias", "Driver Class Name");
				writer.println();
				writer.format(fmt, "-------------", "--------------", "------------", "-------", "-----------"
						, "-----------", "------------", "------------", "-----------------");
				writer.println();
			}
			
			for (int i=0; i<fn.length; i++) {
				if (tabular) {
					// print the pool info in tabular format
					getPoolInfo_Tabular(writer, fn[i], fmt);
				} else {
					// print the pool info in long format (a single entry per setting)
					getPoolInfo(writer, fn[i]);
				}
				writer.println();
				writer.println();
			}
			
			writer.flush();
			writer.close();
			
			// return data
			DiagUtil.write(zip, out, baos, "config/JDBCPools.txt");
			
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			baos = null;
			writer = null;
		}
	}
	
	/*
	 * Writes pool information for the specified functional alias
	 */
	protected static void getPoolInfo(PrintWriter writer, String fnalias) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPoolConfig pc = null;
		IJDBCDriverConfig dc = null;
		boolean exit = false; 
		
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		writer.println();
		DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);
		writer.print("   JDBC Pool Name: ");
		try {
			fc = admin.getFunctionConfig(fnalias);
			// An empty pool alias means there is no pool row to print. exit stops the method
			// before pc is dereferenced.
			if (Strings.isEmpty(fc.getConnPoolAlias())) {
				writer.println("(Not Defined)");
				exit = true;
			} else {
				pc = admin.getConnPoolConfig(fc.getConnPoolAlias());
				writer.println(fc.getConnPoolAlias());
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading JDBC Pool information.");
			// log the exception
			writer.println();
			Server.logError(ex);
		}
		writer.flush();
		// Past this point pc is non-null, because every path that leaves it null sets exit.
		if (exit) {
			// Exit out of this function if the pool alias is not
			// defined or does not have an entry in the pool table.
			return;
		}
		
		writer.print("   Pool Description: ");
		writer.println(pc.getDescription());
		writer.print("   Database URL: ");
		writer.println(pc.getURL());
		writer.print("   User Id: ");
		writer.println(pc.getUserid());
		writer.print("   Minimum Connections: ");
		writer.println(pc.getMinConn());
		writer.print("   Maximum Connections: ");
		writer.println(pc.getMaxConn());
		writer.print("   Idle Timeout (milliseconds): ");
		writer.println(pc.getIdleTimeout());
		writer.println();
		
		writer.print("   Associated Driver Alias: ");
		try {
			// get the driver alias, without it we can't continue
			if (Strings.isEmpty(pc.getDriverAlias())) {
				writer.println("(Not Defined)");
				exit = true;
			} else {
				dc = admin.getDriverConfig(pc.getDriverAlias());
				writer.println(pc.getDriverAlias());
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("***ERROR***");
			writer.println("      ERROR reading Driver Alias information.");
			ex.printStackTrace(writer);
			writer.println();
		}
		writer.flush();
		// Past this point dc is non-null, for the same reason.
		if (exit) {
			// without the driver information we can't continue
			return;
		}
		
		writer.print("      Driver Alias Description: ");
		writer.println(dc.getDescription());
		writer.print("      Driver Class Name: ");
		writer.println(dc.getDriverClass());
		writer.flush();
	}
	
	/*
	 * Writes pool information for the specified functional alias in tabular format 
	 */
	protected static void getPoolInfo_Tabular(PrintWriter writer, String fnalias, String fmt) {
		IJDBCFunctionConfig fc = null;
		IJDBCConnPoolConfig pc = null;
		IJDBCDriverConfig dc = null;
		boolean exit = false; 
		
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		
		// the pool alias is kept in a local variable for use until the
		// pool configuration is read and on exit
		String poolName = null;
		
		try {
			fc = admin.getFunctionConfig(fnalias);
			poolName = fc.getConnPoolAlias();
			if (Strings.isEmpty(poolName)) {
				// The row still carries the function alias so every function appears in the table.
				writer.format(fmt, fnalias, "(Not Defined)", "", "", "", "", "", "", "");
				exit = true;
			} else {
				pc = admin.getConnPoolConfig(poolName);
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("*** ERROR reading JDBC Pool information. ***");
			ex.printStackTrace(writer);
			writer.println();
		}
		writer.flush();
		if (exit) {
			// Exit out of this function if the pool alias is not
			// defined or does not have an entry in the pool table.
			return;
		}
		
		String driverAlias = null;
		try {
			// get the driver alias, without it we can't continue
			if (Strings.isEmpty(pc.getDriverAlias())) {
				// With no driver alias, the pool row is still printed, with placeholder driver
				// columns.
				writer.format(fmt, fnalias, poolName, pc.getURL(), pc.getUserid(), pc.getMinConn()
					, pc.getMaxConn(), pc.getIdleTimeout(), "(Not Defined)", "N/A");
				exit = true;
			} else {
				dc = admin.getDriverConfig(pc.getDriverAlias());
				driverAlias = pc.getDriverAlias();
			}
		} catch (Exception ex) {
			exit = true;
			writer.println("*** ERROR reading Driver Alias information ***");
			ex.printStackTrace(writer);
			exit = true;
		}
		writer.flush();
		if (exit) {
			// without the driver information we can't continue
			return;
		}

		writer.format(fmt, fnalias, poolName, pc.getURL(), pc.getUserid(), pc.getMinConn()
				, pc.getMaxConn(), pc.getIdleTimeout(), driverAlias, dc.getDriverClass());
	}
	
	/*
	 * Gather the Triggers information.
	 */
	private static void getTriggerInfo(boolean zip, OutputStream out) 
	throws ZipException, IOException {
		String[] triggers = TriggerManagementUtil.getTriggerList();
		// Triggers are skipped entirely when there are none, so no TriggersInfo.txt entry is
		// created.
		if(triggers == null || triggers.length == 0) {
			return;
		}
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		TriggerFacade facade = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);

			// Write header
			DiagUtil.printHeader(writer, "Triggers Configuration Information");
			
			for(int i=0; i<triggers.length; i++) {
				writer.print("  Trigger Name: ");
				writer.println(triggers[i]); 
					
				facade = null;
				try {
					// If one trigger's properties cannot be read, the error is noted under its
					// name and the loop moves on to the next trigger.
					facade = new TriggerFacade(triggers[i]);
				} catch (ServiceException se) {
					writer.println("  Error getting trigger properties. The exception is : "+se.getMessage());
					continue;
				}
				
				if(facade != null) {
					writer.print("  Join Timeout: ");
					writer.println(facade.getJoinTimeout());
						
					writer.println("  Trigger Queue");
					writer.print("    Capacity: ");
					writer.println(facade.getMaxDocsPrefetch());
					writer.print("    Refill level: ");
					writer.println(facade.getMinDocsPrefetch());
					writer.print("    Acknowledgement Queue Size: ");
					writer.println(facade.getTransportAckSize());
											
					writer.print("  Document Processing Mode: ");
					writer.println(facade.isConcurrent() ? "Concurrent" : "Serial"); 
					
					writer.println("  Retries on error: ");
					writer.print("    Deliver Until: ");
					// A max delivery attempts value of -1 means retry until success. Any other
					// value is also printed as the limit.
					writer.println(facade.getMaxDeliveryAttempts() == -1 ? "Successful" : "Max attempts reached");
					writer.print("    Max attempts: ");
					writer.println(facade.getMaxDeliveryAttempts());
					writer.print("    Retry interval: ");
					writer.println(facade.getRedeliveryDelay());
					writer.println();
					writer.flush();
				}
			}
			writer.close();
				
			// return data
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/TriggersInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
				baosout.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			baos = null;
			writer = null;
		}
	}

	/*
	 * Gather the Services configuration information.
	 */
	private static void getServiceInfo(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			// Write header
			DiagUtil.printHeader(writer, "Services Configuration Information");
			
			Namespace ns = Namespace.current();
			NSPackage[] pkgs = null;
			
			// These widths equal SVC_COL1_FMT through SVC_COL8_FMT. The header, dashed rows and
			// each row from getPackageSvcInfo_Tabular share this one string.
			String fmt = "%-25s  %-40s  %-9s  %-7s  %-9s  %-8s  %-8s  %-14s  %-21s  %-16s";
			
			boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));
			if (tabular) {
				// The 110 blank characters put the "Prefetch" over-label above the Level column,
				// and the auditing banner spans the Enable, Log On and Include Pipeline columns.
				writer.format("%110s%55s", "", "Prefetch  ---------------------- Auditing -----------------------");
				writer.println();
				writer.format(fmt, "Package", "Service Name", "Stateless", "Caching", "Cache TTL", "Prefetch"
						, "Level", "Enable", "Log On", "Include Pipeline");
				writer.println();
				writer.format(fmt, "-------", "------------", "---------", "-------", "---------", "--------"
						, "-----", "------", "------", "----------------");
				writer.println();
			}
			
			pkgs = ns.getAllPackages();
			for (int i=0; i<pkgs.length; i++) {
				com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgs[i].getName());
				// Don't check disabled packages and the root package.
				if (!"WmRoot".equals(pkg.getName()) && pkg.isEnabled()) {
					if (tabular) {
						// print the services in tabular format
						getPackageSvcInfo_Tabular(pkg, writer, fmt);
					} else {
						// print the services in long format (a single entry per service/setting)
						getPackageSvcInfo(pkg, writer);
					}
					writer.flush();
				}
			}
			writer.close();
				
			// return data
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/ServicesInfo.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
				baosout.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			baos = null;
			writer = null;
		}
	}

	/*
	 * Gets the loaded service information for a package.
	 */
	private static void getPackageSvcInfo(com.wm.app.b2b.server.Package pkg, PrintWriter writer) {
		Enumeration loaded = pkg.getLoaded();
		if (!loaded.hasMoreElements()) {
			// no loaded services, exit
			return;
		}
		
		writer.println("---------------------------------");
		writer.print("Package: ");
		writer.println(pkg.getName());
		writer.println("---------------------------------");
		writer.println();
		
		String svcname = null;
		String tempSvcname = null;
		String ifcname = null;
		BaseService service = null;
	    AuditSettings auditsettings = null;
		
		while (loaded.hasMoreElements()) {
			svcname = (String) loaded.nextElement();
			ifcname = null;
			
			// build the NSName object for searching the ns
			int idx = svcname.indexOf(":");
			if (idx >= 0) {
				ifcname = svcname.substring(0, idx);
				tempSvcname = svcname.substring(idx + 1);
			} else {
				tempSvcname = svcname;
			}
			
			NSName name;
			if (ifcname == null) {
			  name = NSName.create(tempSvcname);
			} else {
			  name = NSName.create(ifcname, tempSvcname);
			}
			
			// Services that are loaded but not found in the namespace are silently skipped.
			service = Namespace.getService(name);
			
			if (service != null) {
				writer.print("  Service Name: ");
				writer.println(svcname);
				writer.print("  Stateless: ");
				writer.println(new Boolean(service.isStateless()).toString());
				writer.print("  Caching: ");
				writer.println(new Boolean(service.isCacheEnabled()).toString());
				if(service.isCacheEnabled()) {
					writer.print("  Cache Expire: ");
					writer.println(service.getCacheTTL());
				}
				writer.print("  Prefetch: ");
				writer.println(new Boolean(service.isPrefetchEnabled()).toString());
				if (service.isPrefetchEnabled()) {
					writer.print("  Prefetch activation: ");
					writer.println(service.getPrefetchLevel());
				}
				
				writer.println("  Audit Settings");
				writer.print("   Enable auditing: ");
				writer.println(getAuditOptionString(service.getAuditOption()));
				auditsettings = service.getAuditSettings();
			    writer.print("   Log on: ");
			    writer.println(getWhenToLog(auditsettings));
			    writer.print("   Include pipeline: ");
			    writer.println(getWhenToIncludeInput(auditsettings));
			    writer.println();
			}
		}
	}

	/*
	 * Gets the loaded service information for a package in tabular format.
	 */
	private static void getPackageSvcInfo_Tabular(com.wm.app.b2b.server.Package pkg, PrintWriter writer, String fmt) {
		Enumeration loaded = pkg.getLoaded();
		if (!loaded.hasMoreElements()) {
			// no loaded services, exit
			return;
		}
		
		String svcname = null;
		String tempSvcname = null;
		String ifcname = null;
		BaseService service = null;
	    AuditSettings auditsettings = null;
		
		while (loaded.hasMoreElements()) {
			svcname = (String) loaded.nextElement();
			ifcname = null;
			
			// build the NSName object for searching the ns
			int idx = svcname.indexOf(":");
			if (idx >= 0) {
				ifcname = svcname.substring(0, idx);
				tempSvcname = svcname.substring(idx + 1);
			} else {
				tempSvcname = svcname;
			}
			
			NSName name;
			if (ifcname == null) {
				name = NSName.create(tempSvcname);
			} else {
				name = NSName.create(ifcname, tempSvcname);
			}
			
			service = Namespace.getService(name);
			
			if (service != null) {
				auditsettings = service.getAuditSettings();
				// The TTL and prefetch level are shown only when the feature is on. Otherwise
				// "N/A" keeps the column filled.
				String cacheTTL = service.isCacheEnabled()?Integer.toString(service.getCacheTTL()):"N/A";
				String prefetchLevel = service.isPrefetchEnabled()?Integer.toString(service.getPrefetchLevel()):"N/A";
			    writer.format(fmt, leftTruncate(pkg.getName(), 25), leftTruncate(svcname, 40)
			    		, new Boolean(service.isStateless()).toString(), new Boolean(service.isCacheEnabled()).toString()
			    		, cacheTTL, new Boolean(service.isPrefetchEnabled()).toString()
			    		, prefetchLevel, getAuditOptionString(service.getAuditOption())
			    		, getWhenToLog(auditsettings), getWhenToIncludeInput(auditsettings));
			    writer.println();
			}
		}
	}

	/*
	 * Left truncates a string (using an ellipse) at the specified length.
	 */
	private static String leftTruncate(String str, int maxLength) {
		String result = str;
		if (str != null) { 
			if (str.length() > maxLength) {
				// Keeps the last maxLength-3 characters behind "...", so the result is exactly
				// maxLength long. For example, a 35 character package name with maxLength 30
				// starts at index 8 and yields "..." plus 27 characters. This assumes maxLength is
				// at least 3.
				int start = str.length() - maxLength + 3;
				result = "..." + str.substring(start);
			}
		}
		return result;
	}
	
	/*
	 * Right truncates a string (using an ellipse) at the specified length
	 */
	private static String rightTruncate(String str, int maxLength) {
		String result = str;
		if (str != null) { 
			if (str.length() > maxLength) {
				// Keeps the first maxLength-3 characters plus "...". For example, a 40 character
				// email address with maxLength 30 becomes 27 characters plus "...".
				int end = maxLength - 3;
				result = str.substring(0, end) + "...";
			}
		}
		return result;
	}
		
	/*
	 * Copys the server config file.
	 */
	private static void getServerConfig(boolean zip, OutputStream out)
		throws ZipException, IOException {
		// The file path is relative to the server's working directory. A missing file throws
		// before any zip entry is opened, which aborts the rest of getConfigData.
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream("config/server.cnf"), 40000);
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/Server.cnf"));
			
			// pipe out the file
			DiagUtil.pipeStreams(bis, zipout, 40000);
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baos = (ByteArrayOutputStream)out;
			DiagUtil.pipeStreams(bis, baos, 40000);
		}
		
		// close streams
		bis.close();
		bis = null;
	}
	
	/*
	 * Writes the server license details.
	 */
	private static void getLicenseDetails(boolean zip, OutputStream out)
		throws ZipException, IOException {
		IData keyinfo = null;
		// Add the license information in text format
		if (!zip) {
			return;
		}
		
		keyinfo = KeyInfo.getLicenseDetails();
		ZipOutputStream zipout = (ZipOutputStream)out;
		zipout.putNextEntry(new ZipEntry("config/LicenseInfo.txt"));

		IDataFormatter formatter = new IDataFormatter();
		String lic = formatter.format(keyinfo);
		
		// This uses the platform default charset.
		zipout.write(lic.getBytes());
		zipout.closeEntry();
	}
	
	private static void getSysProperties(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		// System properties are written only in zip mode.
		if (!zip) {
			return;
		}
		
		ZipOutputStream zipout = (ZipOutputStream)out;
		zipout.putNextEntry(new ZipEntry("config/SysProps.txt"));
		
		Properties props = System.getProperties();
		SortedPropertiesWriter writer = new SortedPropertiesWriter(props);
		writer.store(zipout, "System Properties");
		
		zipout.closeEntry();
	}

	/*
	 * Gather the Package and Updates for the server.
	 */
	private static void getUpdates(boolean zip, OutputStream out) 
		throws ZipException, IOException {
		ByteArrayOutputStream baos = null;
		PrintWriter writer = null;
		
		try {
			baos = new ByteArrayOutputStream();
			writer = new PrintWriter(baos);
			
			// Write header
			DiagUtil.printHeader(writer, "Packages and Updates");

			String fmt = PKG_COL1_FMT + PKG_COL2_FMT + PKG_COL3_FMT;
			// The trailing newline sits inside the last argument, so it is padded to seven
			// characters and still ends the row.
			writer.format(fmt, "Package", "Version", "Enabled\n");
			writer.format(fmt, "-------", "-------", "-------\n");
			
			// write information for each package
			writePackagesInfo(writer, fmt);
			writer.close();
				
			// return data
			if (zip) {
				ZipOutputStream zipout = (ZipOutputStream)out;
				zipout.putNextEntry(new ZipEntry("config/PackagesAndUpdates.txt"));
				zipout.write(baos.toByteArray());
				zipout.closeEntry();
			} else {
				ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
				baosout.write(baos.toByteArray());
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
			
			if (baos != null) {
				baos.close(); 
			}
			 
			baos = null;
			writer = null;
		}
	}
	
	/*
	 * Writes information for each package
	 */
	private static void writePackagesInfo(PrintWriter writer, String fmt) throws IOException {
		String[] pkgNames = getSortedPackageNames();
		
		for (String pkgName : pkgNames) {
			File manFile = DataCollector.RESOURCES.getPackageManifest(pkgName);
			XMLCoder coder = new XMLCoder();
			// Every package must have a readable manifest. A null Values result would throw at the
			// next get.
			Values manVals = coder.readFromFile(manFile);
			
			// write the package information
			String version = (String) manVals.get("version");
			// Only the exact value "yes" counts as enabled. Anything else, including a missing
			// entry, prints "N".
			String enabled = "yes".equals(manVals.get("enabled")) ? "Y" : "N";
			
			writer.format(fmt, pkgName, version, enabled);
			writer.append('\n');
			
			String publisher = (String) manVals.get("publisher");
			// Patch history is listed only for packages whose publisher starts with one of these
			// two names.
			if (publisher != null && (publisher.startsWith("webMethods") 
				|| publisher.startsWith("Software AG"))) {
				// write the patch history for the package
				Values[] patches = (Values[]) manVals.get("patch_history");
				
				if (patches != null) {
					String patchFmt = PATCH_COL1_FMT + PATCH_COL2_FMT;
					for (int i = 0; i < patches.length; i++) {
						String patchName = (String) patches[i].get("name");
						String patchVer = (String) patches[i].get("version");
						
						writer.format(patchFmt, patchName, patchVer);
						writer.append('\n');
					}
				}
			}
				
		}
	}

	/*
	 * Returns the package names in the server.
	 * We use a TreeSet to sort the package names alphabetically
	 */
	private static String[] getSortedPackageNames() {
		com.wm.app.b2b.server.Package pkgs[] = PackageManager.getAllPackages();
		// A TreeSet sorts the names and drops duplicates.
		TreeSet<String> sorted = new TreeSet<String>();
		
		for (com.wm.app.b2b.server.Package pkg : pkgs) {
			sorted.add(pkg.getName());
		}
		
		return sorted.toArray(new String[0]);
	}
	
	/**
	 * Stores all caching config files into the Config folder.
	 *
	 * @param zip value indicating if output should be zipped 
	 * @param out output stream to which cache files are written 
	 * @throws ZipException
	 * @throws IOException
	 */
	private static void getCacheConfigFiles(boolean zip, OutputStream out)
					throws ZipException, IOException {
		File srcFolder = DataCollector.RESOURCES.getCachingDir();		
		String zipFolder = "config/Caching/";
		
		getConfigFiles(zip, out, srcFolder, 
				new String[] { "xml", "cnf" }, zipFolder);
	}
	
	/**
	 * Stores all auditing config files into the Config folder.
	 *
	 * @param zip value indicating if output should be zipped 
	 * @param out output stream to which auditing files are written 
	 * @throws ZipException
	 * @throws IOException
	 */
	private static void getAuditConfigFiles(boolean zip, OutputStream out)
			throws ZipException, IOException {
	  File srcFolder = DataCollector.RESOURCES.getAuditingDir();
	  String zipFolder = "config/Auditing/";
	  
	  getConfigFiles(zip, out, srcFolder, 
		new String[] { "xml", "cnf" }, zipFolder);	
	}
	
	/**
	 * @param zip 	value indicating if the output should be zipped
	 * @param out 	output stream to where config files are written
	 * @param dir	directory where the config files exist 
	 * @param extensions	Config file extensions to be filtered 
	 * @param outputFolder folder in the output stream in which the config files should be put
	 * @throws ZipException
	 * @throws IOException
	 */
	private static void getConfigFiles(boolean zip, OutputStream out, File dir, 
			final String extensions[], String outputFolder) throws ZipException, IOException {
		// Config folders are copied only into a zip. A missing folder, or an unreadable one that
		// returns a null list, is skipped without error.
		if(!zip) {
			return;
		}
		
		if(dir == null || !dir.isDirectory()) {
			return;
		}
		
		//get the config files as per the extensions specified
		FilenameFilter fnFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File tempFile = new File(dir, name);
				if (tempFile.isFile()) {
					for(String ext : extensions){
						// This is a case-insensitive suffix match with no dot, so any name ending
						// in "xml" or "cnf" qualifies.
						if(name.toLowerCase().endsWith(ext.toLowerCase())){
							return true;
						}
					}
				}
				return false;
			}
		};
		
		String configFiles[] = dir.list(fnFilter);
		if(configFiles == null) {
			return;
		}
		
		ZipOutputStream zipout = (ZipOutputStream)out;
		String zipFolderName = outputFolder;
		for(String file : configFiles) {
			addFile(zipout, dir.getPath(), file, zipFolderName);
		}
	}
	
	/**
	 * Stores the custom_wrapper.conf and wrapper.conf files present in the server 
	 * profiles config folder into the zip file.
	 *
	 * @param zip 	value indicating if output should be zipped 
	 * @param out 	output stream to which profile config files are written 
	 * @throws ZipException
	 * @throws IOException
	 */
	private static void getProfileConfigFiles(boolean zip, OutputStream out) 
			throws ZipException, IOException {
		if(!zip) {
			return;
		}
		
		File folder = DataCollector.RESOURCES.getProfilesConfigDir();
		if(folder == null || !folder.isDirectory()) {
			return;
		}
		
		String configFileNames[] = new String[] { "custom_wrapper.conf", "wrapper.conf"} ;
		ZipOutputStream zipout = (ZipOutputStream)out;
		for(String fileName : configFileNames) {
			addFile(zipout, folder.getPath(), fileName, "profiles/config/");
		}
	}
	
	/**
	 * Adds the file specified by folder and filename to the zipped output stream
	 * @param zipout	ZipOutputStream to which the file is copied 
	 * @param folder	folder where the file  exists
	 * @param filename  file to be added to the output stream
	 * @param zipFolderName folder inside the zip in which the file is put
	 * @throws ZipException
	 * @throws IOException
	 */
	private static void addFile(ZipOutputStream zipout, String folder, String filename, 
			String zipFolderName) throws ZipException, IOException {
		File file = new File(folder, filename);
		// Missing files are skipped. This keeps the fixed list of wrapper files optional.
		if(!file.exists()) {
			return;
		}
		
		// The entry name is the zip folder, which must end in '/', followed by the bare file name.
		StringBuffer entryName = new StringBuffer(zipFolderName);
		entryName.append(file.getName());
		
		zipout.putNextEntry(new ZipEntry(entryName.toString()));
		BufferedInputStream bis = new BufferedInputStream(
				new FileInputStream(file), 40000);
		
		DiagUtil.pipeStreams(bis, zipout, 40000);
		zipout.closeEntry();
		bis.close();
		bis = null;
	}
	
	/*
	 * Invokes the class to collect Trading Networks data.
	 * This is based on whether TN is present or not.
	 */
	private static void getTradingNetworksData(boolean zip, OutputStream out)
		throws ZipException, IOException {
		// dynamically load the Tradingnetworks datacollector class if WmTN package is available
		if (!PackageManager.isEnabled("WmTN")) {
			return;
		}
		
		IDiagnosticData collector = null;
		try {
			// The class is loaded by name so this collector needs no compile-time link to it; it
			// runs only when WmTN is enabled. If loading or instantiation fails, only a console
			// message is printed and collector stays null, so the getConfigData call below throws,
			// and getConfigData's catch logs it.
			Class tnClass = Class.forName("com.wm.app.tn.util.diagnostic.TNDataCollector");
			collector = (IDiagnosticData)tnClass.newInstance();
		} catch (Exception e) {
			System.out.println("*** error reading TN information");
		}
		
		// Gathers the TN configuration data and places it in the diagnostic package
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(baos);
		// The collector writes its text through the writer and returns the file name used for the
		// zip entry under config/.
		String filename = collector.getConfigData(writer);
		writer.flush();
		
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/" + filename));
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
			baosout.write(baos.toByteArray());
		}
		
		writer.close();
		baos.close();
		baos = null;
		writer = null;
		
		// Gathers the TN configuration file and places it in the diagnostic package (zip file)
		baos = new ByteArrayOutputStream();
		filename = collector.getConfigFile(baos);
		baos.flush();
		
		if (zip) {
			ZipOutputStream zipout = (ZipOutputStream)out;
			zipout.putNextEntry(new ZipEntry("config/" + filename));
			zipout.write(baos.toByteArray());
			zipout.closeEntry();
		} else {
			ByteArrayOutputStream baosout = (ByteArrayOutputStream)out;
			baosout.write(baos.toByteArray());
		}
		return;
	}
	
	/*
	 * Converts the enable auditing number to a text option.
	 * 
	 * @param enableAuditing	enable audit number read from the service
	 * @return	Text representation of the enable setting	
	 */
	private static String getAuditOptionString(int enableAuditing) {
		String auditOptionString = null;
		
		// Audit option codes 0 through 2 map to text, and any other value is shown as "Bad
		// setting" instead of failing.
		switch (enableAuditing) {
			case 0:
				auditOptionString = "Never";
				break;
			case 1:
				auditOptionString = "Always";
				break;
			case 2:
				auditOptionString = "Top-level only";
				break;
			default:
				auditOptionString = "Bad setting";
		} 
		
		return auditOptionString;
	}
	
	/*
	 * Converts the logging setting to a text option.
	 * 
	 * @param settings	Auditing setting object read from the service
	 * @return	a textual representation of the settings value
	 */
	private static String getWhenToLog(AuditSettings settings) {
		String logWhenInfo = null;
		boolean success = false;
   	    boolean start = false;
       	boolean error = false;
	    
	    start = settings.isStartAuditEnabled();
	    error = settings.isErrorAuditEnabled();
	    success = settings.isCompleteAuditEnabled();
	    
		// Only three combinations are named: error; error with success; and all three. Every other
		// combination prints "Invalid setting".
		if ((error) && (!success) && (!start)) {
			logWhenInfo = "Error";
		} else if ((error) && (success) && (!start)) {
			logWhenInfo = "Error, success";
		} else if ((error) && (success) && (start)) {		
			logWhenInfo = "Error, success, start";
		} else {
			logWhenInfo = "Invalid setting";
		}
		
		return logWhenInfo;
	}
	
	/*
	 * Converts the audit include pipeline setting to a text option.
	 * @param anAuditSettings	AuditSettings object
	 * @return a textual representation of the settings value
	 */
	private static String getWhenToIncludeInput(AuditSettings anAuditSettings) {
		String includeInfo = null;
		int includeDoc = 0;
		
		includeDoc = anAuditSettings.isDocumentAuditEnabled();
		
		// Codes 0 through 2 map to text. Unknown codes print "Invalid setting".
		switch (includeDoc) {
			case 0:
				includeInfo = "Never";
				break;
			case 1:
				includeInfo = "On errors only";
				break;
			case 2:
				includeInfo = "Always";
				break;
			default:
				includeInfo = "Invalid setting";
		}
		
		return includeInfo;
	}
}
