/*
 * Gathers the fixed strings the deployer configuration code shares: element and attribute names
 * for composite, asset and property XML, lowercase implementation type codes for each asset kind,
 * mixed-case name prefixes, build and package property labels, and request parameter names. Two
 * lists group the type codes: NS_ASSETS for service, document, schema, trigger and similar
 * code-level assets, and RUNTIME_ASSETS for server settings, aliases, users, ports and other
 * runtime items. Static blocks fill both lists when the class loads. PropertyConfig reads and
 * writes property elements with the PROPERTY, NAME, DISPLAY_NAME, IS_SECURE, DATA_TYPE and VALUE
 * tags and ACDL_NS.
 */
package com.wm.app.b2b.server.deployer.config;

import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the class keeps no per-instance state. Its two lists are the only
 * contents that can change after loading, either through the static blocks below or through
 * callers that modify them.
 */
public class DeployerConfigConstants {
	/**
	 * Element name for a composite. The tag pairs below follow a singular/plural pattern, e.g.
	 * SERVICE_TAG and SERVICES_TAG, PROPERTY_TAG and PROPERTIES_TAG.
	 */
	public static final String COMPOSITE_TAG = "asset_composite";

	/* SCA specific constants */
	public static final String COMPONENT_TAG = "asset";

	public static final String COMPONENTS_TAG = "components";

	public static final String SERVICE_TAG = "service";

	public static final String SERVICES_TAG = "services";

	public static final String NAME_TAG = "name";

	public static final String DISPLAY_NAME_TAG = "displayName";

	/**
	 * Element holding a property's text. PropertyConfig writes exactly one of these per property
	 * and reads it back only from the ACDL_NS namespace.
	 */
	public static final String VALUE_TAG = "value";

	public static final String  TARGET_NAMESPACE_TAG = "targetNamespace";

	/**
	 * PropertyConfig writes this attribute only when the property is secure, and always with the
	 * value "true". When the attribute is missing on read, the secure flag is left as it was.
	 */
	public static final String IS_SECURE_TAG = "isSecure";
	
	/**
	 * PropertyConfig writes this attribute only for text data types. On read, any value it finds
	 * here is kept exactly as given.
	 */
	public static final String DATA_TYPE_TAG = "data_type";
	
	/**
	 * Same string as the literal ImplementationConfig uses for its element name.
	 * ImplementationConfig does not reference this constant, so changing it here leaves that class
	 * writing the old name.
	 */
	public static final String IMPLEMENTATION_TAG = "implementation.generic";
	
	/**
	 * Same value as TYPE_PARAM below. ImplementationConfig also writes and reads its type
	 * attribute by the literal "type" rather than by this constant.
	 */
	public static final String TYPE_TAG = "type";
	
	public static final String NAMESPACE_TAG = "namespace";

	/**
	 * The element name written for a reference is "dependsOn", not "reference", so searches of the
	 * XML must use the value.
	 */
	public static final String REFERENCE_TAG = "dependsOn";

	public static final String REFERENCES_TAG = "references";

	public static final String PROPERTY_TAG = "property";

	public static final String PROPERTIES_TAG = "properties";

	public static final String BUILD_PROPERTY_TAG = "buildInfo";
	
	public static final String TARGET_TAG = "target";
	
	/**
	 * Type codes are lowercase strings. The package, configuration, folder and file codes appear
	 * in neither NS_ASSETS nor RUNTIME_ASSETS, so a check that relies on those lists treats them
	 * as neither kind.
	 */
	public static final String IMPL_TYPE_ESBPACKAGE = "ispackage";
	
	public static final String IMPL_TYPE_ESBCONFIGURATION = "isconfiguration";
		
	/**
	 * The fourteen codes from here through IMPL_TYPE_BLAZE_RULE_SERVICE, leaving out
	 * IMPL_TYPE_ESB_FOLDER and IMPL_TYPE_ESB_FILE, make up NS_ASSETS.
	 */
	public static final String IMPL_TYPE_ESBSERVICE = "isservice";

	public static final String IMPL_TYPE_FLOW_SERVICE = "isflowservice";

	public static final String IMPL_TYPE_JAVA_SERVICE = "isjavaservice";

	public static final String IMPL_TYPE_C_SERVICE = "iscservice";

	public static final String IMPL_TYPE_XSLT_SERVICE = "isxsltservice";

	public static final String IMPL_TYPE_DOC_TYPE = "isdocumenttype";

	public static final String IMPL_TYPE_SPECIFICATION = "isspecification";

	public static final String IMPL_TYPE_SCHEMA = "isschema";

	public static final String IMPL_TYPE_TRIGGER = "istrigger";

	public static final String IMPL_TYPE_JMSTRIGGER = "isjmstrigger";

	public static final String IMPL_TYPE_WSCONNECTOR = "iswsconnector";

	public static final String IMPL_TYPE_WSD_PROVIDER = "iswsdprovider";
	
	public static final String IMPL_TYPE_WSD_CONSUMER = "iswsdconsumer";
	
	public static final String IMPL_TYPE_ESB_FOLDER = "isfolder";
	
	public static final String IMPL_TYPE_ESB_FILE = "isfile";
	
	public static final String IMPL_TYPE_BLAZE_RULE_SERVICE = "blazeruleservice";
	
	/**
	 * Filled by the first static block. The final modifier fixes only the reference, so the list
	 * stays an ordinary modifiable ArrayList shared by every user of the class.
	 */
	public static final  List<String> NS_ASSETS = new ArrayList<String>();
	
	/**
	 * Every code declared from here through IMPL_TYPE_INTEGRATION_LIVE_APPLICATION, 39 in all, is
	 * added to RUNTIME_ASSETS. A new runtime code needs its own add call in the second static
	 * block to become part of that list.
	 */
	public static final String IMPL_TYPE_SCHEDULED_TASK = "istask";
	
	public static final String IMPL_TYPE_PORT = "isport"; 
	
	public static final String IMPL_TYPE_USER = "isuser";
	
	public static final String IMPL_TYPE_REMOTE_SERVER_ALIAS = "isremoteserveralias";
	
	public static final String IMPL_TYPE_JNDI_ALIAS = "isjndialias";
	
	public static final String IMPL_TYPE_GLOBAL_VARIABLE = "isglobalvariable";
	
	public static final String IMPL_TYPE_LDAP_ALIAS = "isldapdirectory";
	
	public static final String IMPL_TYPE_CLIENT_CERTS = "isclientcerts";
	
	public static final String IMPL_TYPE_JMS_ALIAS = "isjmsalias";
	
	public static final String IMPL_TYPE_GROUP = "isgroup";
	
	public static final String IMPL_TYPE_ACL = "isacl";
	
	public static final String IMPL_TYPE_JDBCPOOL_ALIAS = "isjdbcpoolalias";
	
	public static final String IMPL_TYPE_JDBCDRIVER_ALIAS = "isjdbcdriveralias";
	
	/**
	 * The value reads "functional", and so does JDBCFUNCTION_NAME_PREFIX, although the constant
	 * names say FUNCTION.
	 */
	public static final String IMPL_TYPE_JDBCFUNCTION_ALIAS = "isjdbcfunctionalalias";
	
	/**
	 * Extended settings use the code "isproperty", paired by name with
	 * EXTENDED_SETTINGS_NAME_PREFIX "ISProperty".
	 */
	public static final String IMPL_TYPE_EXTENDED_SETTING = "isproperty";

	public static final String IMPL_TYPE_KEYSTORE_ALIAS = "iskeystorealias";

	public static final String IMPL_TYPE_SAMLISSUERS = "issamlissuer";
	
	public static final String IMPL_TYPE_TRUSTSTORE_ALIAS = "istruststorealias";
	
	public static final String IMPL_TYPE_BROKER = "isbrokersettings";

	public static final String IMPL_TYPE_METADATA = "ismetadata";
						
	public static final String IMPL_TYPE_WEBSERVICE_ENDPOINT_ALIAS = "iswebserviceendpointalias";
	
	public static final String IMPL_TYPE_URL_ALIAS = "isurlalias";
	
	public static final String IMPL_TYPE_CERTIFICATE_SETTINGS = "iscertificatesettings";
	
	public static final String IMPL_TYPE_PROXY_SERVER_ALIAS = "isproxyserveralias";
	
	public static final String IMPL_TYPE_PROXY_SERVER_BYPASS = "isproxyserverbypass";
	
	public static final String IMPL_TYPE_WSPOLICY = "iswspolicy";

	public static final String IMPL_TYPE_CACHE_MANAGER = "iscachemanager";
	
	public static final String IMPL_TYPE_PARSING = "isparsing";
	
	public static final String IMPL_TYPE_SFTP_SERVER_ALIAS = "issftpserveralias";
	
	public static final String IMPL_TYPE_SFTP_USER_ALIAS = "issftpuseralias";
	
	public static final String IMPL_TYPE_CSRF_GUARD = "iscsrfguardconfig";
	
	public static final String IMPL_TYPE_ENTERPRISE_GATEWAY_RULES = "isenterprisegatewayrules";
	
	public static final String IMPL_TYPE_QUIESCE = "isquiescesettings";
	
	public static final String IMPL_TYPE_RELIABLE_MESSAGING = "isreliablemessaging";
	
	public static final String IMPL_TYPE_FILEACCESS_CONTROL = "isfileaccesscontrol";

	public static final String IMPL_TYPE_KERBEROS_SETTINGS = "iskerberosconfig";
	
	/**
	 * The three values below do not repeat the words in their constant names, so a search by the
	 * stored string must use the value, not the name.
	 */
	public static final String IMPL_TYPE_INTEGRATION_LIVE_SETTINGS = "iswmcloudsettings";

	public static final String IMPL_TYPE_INTEGRATION_LIVE_ACCOUNT = "iswmcloudaccount";

	public static final String IMPL_TYPE_INTEGRATION_LIVE_APPLICATION = "iswmcloudapplication";

	/**
	 * Filled by the second static block; it is shared and modifiable in the same way as NS_ASSETS.
	 */
	public static final List<String> RUNTIME_ASSETS = new ArrayList<String>();
		
	/**
	 * One prefix per asset kind, matched to a type code by constant name, for example
	 * USER_NAME_PREFIX with IMPL_TYPE_USER. Unlike the codes, these values are mixed case.
	 */
	public static final String USER_NAME_PREFIX = "User";
	
	public static final String JNDI_ALIAS_NAME_PREFIX = "JNDIAlias";
	
	public static final String GLOBAL_VARIABLE_PREFIX = "GlobalVariable";

	public static final String LDAP_DIR_NAME_PREFIX = "LDAPDirectoryName";
	
	public static final String CLIENT_CERT_NAME_PREFIX = "ClientCert";
	
	public static final String JMS_ALIAS_NAME_PREFIX = "JMSAlias";
	
	public static final String REMOTE_SERVER_ALIAS_NAME_PREFIX = "RemoteServerAlias";
	
	public static final String PORT_NAME_PREFIX = "Port";
	
	/**
	 * A second port string besides PORT_NAME_PREFIX; it has no matching type code of its own.
	 */
	public static final String PORT_NAME_ALIAS = "PortAlias";
	
	public static final String ACL_NAME_PREFIX = "Acl";
	
	public static final String GROUP_NAME_PREFIX = "Group";
	
	public static final String JDBCPOOL_NAME_PREFIX = "JDBCPoolAlias";
	
	public static final String JDBCDRIVER_NAME_PREFIX = "JDBCDriverAlias";
	
	public static final String JDBCFUNCTION_NAME_PREFIX = "JDBCFunctionalAlias";
	
	public static final String SCHEDULED_TASK_NAME_PREFIX = "Task";
	
	public static final String EXTENDED_SETTINGS_NAME_PREFIX = "ISProperty";
	
	/**
	 * Pairs with IMPL_TYPE_ESBPACKAGE, which is outside RUNTIME_ASSETS even though this prefix
	 * sits among the runtime ones.
	 */
	public static final String PACKAGE_NAME_PREFIX = "ISPackage";
	
	public static final String KEYSTORE_ALIAS_NAME_PREFIX = "KeystoreAlias";
	
	public static final String TRUSTSTORE_ALIAS_NAME_PREFIX = "TruststoreAlias";
	
	public static final String SAMLISSUER_PREFIX = "SAMLIssuer";

	public static final String BROKER_NAME_PREFIX = "Broker";

	public static final String METADATA_PREFIX = "ISMetadata";

	public static final String WEBSERVICE_ENDPOINT_ALIAS_NAME_PREFIX = "WebserviceEndpointAlias";
	
	public static final String PROXY_SERVER_ALIAS_NAME_PREFIX = "ProxyServerAlias";
	
	public static final String PROXY_SERVER_BYPASS_NAME_PREFIX = "ProxyServerBypass";
	
	public static final String URL_ALIAS_NAME_PREFIX = "URLAlias";
	
	public static final String CERTIFICATE_SETTINGS_ALIAS_NAME_PREFIX = "CertificateSettingsAlias";
	
	public static final String WSPOLICY_PREFIX = "WSPolicy";
	
	public static final String CACHE_MANAGER_PREFIX = "CacheManager";

	public static final String PARSING_PREFIX = "Parsing";
	
	public static final String SFTP_SERVER_ALIAS_PREFIX = "SFTPServerAlias";
	
	public static final String SFTP_USER_ALIAS_PREFIX = "SFTPUserAlias";
	
	public static final String CSRF_GUARD_PREFIX = "CSRFGuardConfig";

	public static final String ENTERPRISE_GATEWAY_PREFIX = "EnterpriseGatewayConfig";

	public static final String QUIESCE_NAME_PREFIX = "Quiesce";

	public static final String KERBEROS_SETTINGS_PREFIX = "KerberosConfig";
	
	public static final String INTEGRATION_LIVE_SETTINGS_PREFIX = "wmCloudSettings";

	public static final String INTEGRATION_LIVE_ACCOUNT_PREFIX = "wmCloudAccount";

	public static final String INTEGRATION_LIVE_APPLICATON_PREFIX = "wmCloudApplication";
	
	public static final String RELIABLE_MESSAGING_PREFIX = "ReliableMessagingConfig";
	
	public static final String FILEACCESS_CONTROL_PREFIX = "FileAccessControlConfig";
	
	/**
	 * Names of build properties. Unlike the PACKAGE_PROP labels below, these values contain no
	 * spaces.
	 */
	public static final String MINIMUM_TARGET_VERSION_PROP_NAME = "MinimumTargetRuntimeVersion";

	public static final String BUILD_TIMESTAMP_PROP_NAME = "BuildTimestamp";

	public static final String BUILD_VERSION_PROP_NAME = "BuildVersion";
	
	public static final String RUNTIME_VERSION_ATTRIB_NAME = "runtimeVersion";

	/**
	 * PropertyConfig.fromXML looks for the value child only in this namespace. A property element
	 * that getXML wrote under any other namespace gives a null child on read and fails at getText.
	 */
	public static final String ACDL_NS = "http://namespaces.zallador.com/acdl/1.0";

	/**
	 * Unlike the literals above, this and the next two are computed from an enum when the class
	 * loads, so they are not compile-time constants and are not inlined into other classes.
	 * ESB_NAME and REPOSITORY_FOLDER both hold the enum constant's name, "IS".
	 */
	public static final String ESB_NS = AcdlConstants.SAGApplicationNs.IS.getFullNs();
	
	public static final String ESB_NAME = AcdlConstants.SAGApplicationNs.IS.name();
	
	public static final String REPOSITORY_FOLDER = AcdlConstants.SAGApplicationNs.IS.name();
	
	/**
	 * Asset scope selectors; the three values are distinct lowercase words.
	 */
	public static final String DESIGN_ASSETS = "design";

	public static final String RUN_ASSETS = "run";

	public static final String ALL_ASSETS = "all";

	/**
	 * Package property labels contain spaces and mixed case, so they must be matched exactly as
	 * written.
	 */
	public static final String PACKAGE_PROP_VERSION = "Version";

	public static final String PACKAGE_PROP_DESCR = "Description";

	public static final String PACKAGE_PROP_BUILD_NUM = "Build Number";

	public static final String PACKAGE_PROP_PATCH_NUM = "Previous Patches Included";

	public static final String PACKAGE_PROP_JVM_VERSION = "Minimum Version of JVM";

	public static final String PACKAGE_PROP_TARGET_PACKAGE_VERSION = "Version of Target Package" ;

	public static final String PACKAGE_PROP_SRC_SERVER_VERSION = "Version of Source Integration Server" ;

	public static final String PACKAGE_PROP_TARGET_SERVER_VERSION = "Version of Target Integration Server";

	/**
	 * TYPE_PARAM and NAME_PARAM share their values with TYPE_TAG and NAME_TAG but are separate
	 * constants, so changing one does not change the other.
	 */
	public static final String ID_PARAM = "id";

	public static final String TYPE_PARAM = "type";

	public static final String NAME_PARAM = "name";

	public static final String PARENT_ID_PARAM = "parentId";

	public static final String COMPOSITE_NAME_PARAM = "compositeName";

	public static final String COMPOSITE_TYPE_PARAM = "compositeType";

	public static final String PATH_NAME_PARAM = "path";
	
	static {
		// Static initializers run in textual order, so NS_ASSETS, declared earlier, exists before
		// these adds run. The list keeps the order of these lines.
		NS_ASSETS.add(IMPL_TYPE_ESBSERVICE);
		NS_ASSETS.add(IMPL_TYPE_FLOW_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_JAVA_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_C_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_XSLT_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_DOC_TYPE);
		NS_ASSETS.add(IMPL_TYPE_SPECIFICATION);
		NS_ASSETS.add(IMPL_TYPE_SCHEMA);
		NS_ASSETS.add(IMPL_TYPE_TRIGGER);
		NS_ASSETS.add(IMPL_TYPE_JMSTRIGGER);
		NS_ASSETS.add(IMPL_TYPE_WSCONNECTOR);
		NS_ASSETS.add(IMPL_TYPE_WSD_PROVIDER);
		NS_ASSETS.add(IMPL_TYPE_WSD_CONSUMER);
		NS_ASSETS.add(IMPL_TYPE_BLAZE_RULE_SERVICE);
	}

	static {
		// Adds the 39 runtime codes in the order they are declared above. Duplicates are not
		// checked, so adding a code twice would put it in the list twice.
		RUNTIME_ASSETS.add(IMPL_TYPE_SCHEDULED_TASK);
		RUNTIME_ASSETS.add(IMPL_TYPE_PORT);
		RUNTIME_ASSETS.add(IMPL_TYPE_USER);
		RUNTIME_ASSETS.add(IMPL_TYPE_REMOTE_SERVER_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_JNDI_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_GLOBAL_VARIABLE);
		RUNTIME_ASSETS.add(IMPL_TYPE_LDAP_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_CLIENT_CERTS);
		RUNTIME_ASSETS.add(IMPL_TYPE_JMS_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_GROUP);
		RUNTIME_ASSETS.add(IMPL_TYPE_ACL);
		RUNTIME_ASSETS.add(IMPL_TYPE_JDBCPOOL_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_JDBCDRIVER_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_JDBCFUNCTION_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_EXTENDED_SETTING);
		RUNTIME_ASSETS.add(IMPL_TYPE_KEYSTORE_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_SAMLISSUERS);
		RUNTIME_ASSETS.add(IMPL_TYPE_TRUSTSTORE_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_BROKER);
		RUNTIME_ASSETS.add(IMPL_TYPE_METADATA);
		RUNTIME_ASSETS.add(IMPL_TYPE_WEBSERVICE_ENDPOINT_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_URL_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_CERTIFICATE_SETTINGS);
		RUNTIME_ASSETS.add(IMPL_TYPE_PROXY_SERVER_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_PROXY_SERVER_BYPASS);
		RUNTIME_ASSETS.add(IMPL_TYPE_WSPOLICY);
		RUNTIME_ASSETS.add(IMPL_TYPE_CACHE_MANAGER);
		RUNTIME_ASSETS.add(IMPL_TYPE_PARSING);
		RUNTIME_ASSETS.add(IMPL_TYPE_SFTP_SERVER_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_SFTP_USER_ALIAS);
		RUNTIME_ASSETS.add(IMPL_TYPE_CSRF_GUARD);
		RUNTIME_ASSETS.add(IMPL_TYPE_ENTERPRISE_GATEWAY_RULES);
		RUNTIME_ASSETS.add(IMPL_TYPE_QUIESCE);
		RUNTIME_ASSETS.add(IMPL_TYPE_RELIABLE_MESSAGING);
		RUNTIME_ASSETS.add(IMPL_TYPE_FILEACCESS_CONTROL);
		RUNTIME_ASSETS.add(IMPL_TYPE_KERBEROS_SETTINGS);
		RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_SETTINGS);
		RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_ACCOUNT);
		RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_APPLICATION);
	}

}
