package com.wm.app.b2b.server.deployer.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the substitutable properties, by asset implementation type and property
 * name. A property without an entry is shown under a name made from the property name itself,
 * "allowedWritePaths" becoming "Allowed Write Paths".
 */
public class DisplayNameConstants {

	private static final Map<String, String> NAMES = new HashMap<String, String>();

	private static void add(String assetType, String property, String displayName) {
		// Keys look like "isport/password". getDisplayName builds the same form, so both places
		// must use one separator.
		NAMES.put(assetType + "/" + property, displayName);
	}

	static {
		add("istask", "suspendTasksDuringDeploy", "Suspend Scheduled Tasks During Deployment");
		add("istask", "activateTasksAfterDeploy", "Activate Scheduled Tasks After Deployment");
		add("isport", "enablePortsAfterDeploy", "Enable Ports After Deployment");
		add("iscachemanager", "reloadCacheManagersAfterDeployment", "Reload Cache Managers After Deployment");
		add("ispackage", "activatePkgOnInstall", "Activate Package On Install");
		add("ispackage", "archivePkgOnInstall", "Archive Package On Install");
		add("ispackage", "compilePackage", "Compile Package");
		add("ispackage", "fragPackage", "Frag Package");
		add("ispackage", "clearACLs", "Clear ACLs");
		add("ispackage", "disallowActivePackageInstall", "Disallow Installing An Active Package");
		add("ispackage", "packageExecutionCheck", "Package Execution Check");
		add("ispackage", "suspendTriggersDuringDeploy", "Suspend Triggers During Deployment");
		add("ispackage", "syncDocTypesToBroker", "Sync Document Types To Broker");
		add("isport", "password", "Password");
		add("isjndialias", "providerURL", "Provider URL");
		add("isjndialias", "providerURLFailoverList", "Provider URL Failover List");
		add("isjndialias", "securityPrincipal", "Security Principal");
		add("isjndialias", "securityCredentials", "Security Credentials");
		add("isjdbcpoolalias", "dbURL", "Database URL");
		add("isjdbcpoolalias", "userid", "User ID");
		add("isjdbcpoolalias", "pswd", "Password");
		add("isjdbcpoolalias", "minConns", "Minimum Connections");
		add("isjdbcpoolalias", "maxConns", "Maximum Connections");
		add("isjdbcdriveralias", "jdbcDriver", "Driver Class Name");
		add("isjdbcfunctionalalias", "connPoolAlias", "Connection Pool Alias");
		add("isremoteserveralias", "host", "Host Name or IP Address");
		add("isremoteserveralias", "pass", "Password");
		add("isremoteserveralias", "user", "User Name");
		add("isremoteserveralias", "port", "Port Number");
		add("isremoteserveralias", "ssl", "Use SSL");
	}

	/**
	 * The display name of a property of an asset type.
	 */
	public static String getDisplayName(String assetType, String property) {
		// A null property returns null instead of a generated name.
		if (property == null) {
			return null;
		}
		// A null asset type makes a key that starts with "null/". No entry matches it, so the
		// generated name is used.
		String name = NAMES.get(assetType + "/" + property);
		return name != null ? name : fromPropertyName(property);
	}

	private static String fromPropertyName(String property) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < property.length(); i++) {
			char c = property.charAt(i);
			// '.', '_' and '-' become one space. No space is added at the start or after another
			// space. A trailing separator leaves a trailing space: "a_" gives "A ".
			if (c == '.' || c == '_' || c == '-') {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				continue;
			}
			// A space goes before an uppercase letter only when the letter before it is not
			// uppercase. Runs of capitals stay together: "dbURL" gives "Db URL".
			if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(property.charAt(i - 1))
					&& sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
				sb.append(' ');
			}
			// Each word's first character is uppercased and the rest are kept as they are.
			// "max_conns" gives "Max Conns".
			sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == ' ' ? Character.toUpperCase(c) : c);
		}
		return sb.toString();
	}
}
