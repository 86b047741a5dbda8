package com.zallador.is.enterprisegateway;

import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.framework.Condition;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationException;

import java.io.File;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * Helpers shared by the Enterprise Gateway rules and filters: licence check, rule violation
 * handling, security audit logging, SQL injection screening, mobile application versions and
 * custom filter service checks.
 */
public final class EnterpriseGatewayUtil {

	private static final int FACILITY = 149;

	/** The specification a custom filter service must follow. */
	private static final String CUSTOM_FILTER_SPEC = "pub.security.enterpriseGateway:customFilterSpec";

	/** Dotted numeric versions such as "1", "2.0" or "10.3.1". */
	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");

	/**
	 * Ways a value breaks out of a quoted SQL literal or adds a statement: a quote followed by a
	 * condition, statement end or comment; tautologies such as "or 1=1"; UNION SELECT; stacked
	 * statements; inline comments; DROP or TRUNCATE TABLE.
	 */
	private static final Pattern STD_SQL = Pattern.compile(
			"('|\"|`)\\s*(or|and)\\b.*?(=|<|>|\\blike\\b)"
			+ "|('|\"|`)\\s*;"
			+ "|('|\"|`)\\s*(--|#|/\\*)"
			+ "|\\b(or|and)\\s+(\\d+|'[^']*')\\s*(=|<>|!=)\\s*(\\d+|'[^']*')"
			+ "|\\bunion\\b(\\s+all)?\\s+select\\b"
			+ "|;\\s*(select|insert|update|delete|drop|alter|create|exec|execute|shutdown|grant|revoke|truncate)\\b"
			+ "|/\\*.*?\\*/"
			+ "|\\b(drop|truncate)\\s+table\\b",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Oracle: string concatenation after a quote, PL/SQL packages, dynamic SQL, dictionary views. */
	private static final Pattern ORACLE_SQL = Pattern.compile(
			"'\\s*\\|\\||\\bdbms_\\w+|\\butl_(http|inaddr|file|smtp|tcp)\\b|\\bexecute\\s+immediate\\b"
			+ "|\\bfrom\\s+(dual|all_tables|user_tables|all_users|v\\$version)\\b",
			Pattern.CASE_INSENSITIVE);

	/** DB2: catalog schemas and their procedures. */
	private static final Pattern DB2_SQL = Pattern.compile(
			"\\bsysibm\\.\\w+|\\bsyscat\\.\\w+|\\bsysproc\\.\\w+",
			Pattern.CASE_INSENSITIVE);

	/** MySQL: timing and file functions, system schemas and variables. */
	private static final Pattern MYSQL_SQL = Pattern.compile(
			"\\bsleep\\s*\\(\\s*\\d|\\bbenchmark\\s*\\(|\\bload_file\\s*\\(|\\binto\\s+(out|dump)file\\b"
			+ "|\\binformation_schema\\b|\\bmysql\\.user\\b|@@version",
			Pattern.CASE_INSENSITIVE);

	/** SQL Server: extended and system procedures, delays, system variables and tables. */
	private static final Pattern SQLSERVER_SQL = Pattern.compile(
			"\\bxp_\\w+|\\bsp_(executesql|oacreate|configure|makewebtask)\\b|\\bwaitfor\\s+delay\\b|@@\\w+"
			+ "|\\bsysobjects\\b|\\bsyscolumns\\b|\\bmaster\\.\\.|\\bopenrowset\\s*\\(",
			Pattern.CASE_INSENSITIVE);

	private EnterpriseGatewayUtil() {
	}

	/** True when the licence of this server includes the Enterprise Gateway. */
	public static boolean isEnterpriseGatewayLicensed() {
		ISComponentInfo info = KeyInfo.getISComponentInfo();
		// No component info counts as not licensed.
		return info != null && info.isEnterpriseGatewayLicensed();
	}

	public static boolean checkFileExistence(File file) {
		// A directory, a missing path or null gives false.
		return file != null && file.isFile();
	}

	/** Writes an Enterprise Gateway event to the security audit log when that log is on. */
	public static void doSecurityLogging(String msgKey, String result, Object[] args) {
		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(EnterpriseGatewayConstants.SECURITY_EVENT_TYPE, msgKey, result, args);
		}
	}

	/**
	 * True when the rule applies to the service URL: a rule without a resource path applies to
	 * every URL, otherwise the URL must match the path's pattern.
	 */
	public static boolean isPatternMatches(String serviceUrl, String resourcePath, Pattern pattern) {
		// A blank resource path or a missing pattern makes the rule apply to every URL. With a
		// path set, a null URL never matches, and any other URL must match the whole pattern.
		if (resourcePath == null || resourcePath.trim().length() == 0 || pattern == null) {
			return true;
		}
		return serviceUrl != null && pattern.matcher(serviceUrl).matches();
	}

	/**
	 * Handles a filter that the request failed: the violation is logged, an alert is queued for
	 * the rule, and for a rule that denies requests EnterpriseGatewayException is
	 * thrown with the rule's error message. A rule that only alerts lets the request go on.
	 */
	public static void processError(EnterpriseGatewayFilter filter, String failureMessage, EnterpriseGatewayAlert alertConfig)
			throws EnterpriseGatewayException {
		EnterpriseGatewayRule rule = filter.getParentRule();
		String ruleName = rule == null ? null : rule.getName();
		// Logged before the alert and before any throw, so every violation is journaled, even
		// those of deny rules. With no parent rule, the rule name is null.
		JournalLogger.logError(5, FACILITY, new Object[] { ruleName, filter.getName(), failureMessage });
		if (alertConfig != null) {
			// The caller's alert config is filled in on each failure and a clone is queued, so a
			// later failure can reuse the config without changing alerts already queued.
			alertConfig.setRuleName(ruleName);
			if (rule != null) {
				// With no parent rule, the alert keeps the action it already had.
				alertConfig.setAlertAction(rule.getAction());
			}
			alertConfig.setFailedFilterName(filter.getName());
			alertConfig.setFailedFilterMessage(failureMessage);
			EnterpriseGatewayAlertProcessor processor = EnterpriseGatewayAlertProcessor.getInstance();
			// With no alert processor, no alert is queued, but a deny rule below still throws.
			if (processor != null) {
				try {
					processor.addAlert((EnterpriseGatewayAlert) alertConfig.clone());
				} catch (CloneNotSupportedException e) {
					// A failed clone is only logged, so a deny rule still throws below.
					Server.logError(e);
				}
			}
		}
		// Only the deny action stops the request. Any other action, or no rule at all, lets it go
		// on.
		if (rule != null && EnterpriseGatewayConstants.DENY_ACTION.equals(rule.getAction())) {
			throw new EnterpriseGatewayException(rule.getErrorMessage());
		}
	}

	// ----- SQL injection: each returns true when the value looks safe -----

	public static boolean validateStandardSqlInjectionforXML(String value) {
		// A null value passes. find looks anywhere in the value. "' or 'a'='a" and "x; drop table
		// t" fail; "O'Brien" passes.
		return value == null || !STD_SQL.matcher(value).find();
	}

	public static boolean validateSqlInjectionforOracle(String value) {
		// Each database check runs the standard patterns first and then its own; either match
		// makes the value fail.
		return validateStandardSqlInjectionforXML(value) && !ORACLE_SQL.matcher(value).find();
	}

	public static boolean validateSqlInjectionforDB2(String value) {
		return validateStandardSqlInjectionforXML(value) && !DB2_SQL.matcher(value).find();
	}

	public static boolean validateSqlInjectionforMySql(String value) {
		return validateStandardSqlInjectionforXML(value) && !MYSQL_SQL.matcher(value).find();
	}

	public static boolean validateSqlInjectionforSqlServer(String value) {
		return validateStandardSqlInjectionforXML(value) && !SQLSERVER_SQL.matcher(value).find();
	}

	// ----- mobile application versions -----

	/** True for a dotted numeric version such as "2.1.0". */
	public static boolean isValidVersion(String version) {
		// Trimmed before matching. The pattern allows digits only, with no sign, empty part, or
		// leading or trailing dot, so "1." and ".1" are invalid.
		return version != null && VERSION.matcher(version.trim()).matches();
	}

	/**
	 * Compares the request's application version with a rule's version under the rule's
	 * condition. When the request's version meets the condition (for example it is less than the
	 * rule's version for "lessThan"), the request is to be refused and the condition's ordinal is
	 * returned; otherwise -1. An unknown condition or an invalid version gives -1.
	 */
	public static int compareVersions(String ruleVersion, String appVersion, String condition) {
		Condition c = Condition.fromString(condition);
		// -1 means the request is not refused. It is also returned for input that cannot be
		// compared.
		if (c == null || !isValidVersion(ruleVersion) || !isValidVersion(appVersion)) {
			return -1;
		}
		// The app version comes first, so cmp < 0 means the app is older. Parts compare as
		// numbers: "1.9" is less than "1.10".
		int cmp = compare(appVersion.trim(), ruleVersion.trim());
		boolean met;
		switch (c) {
		case EQUALS:
			met = cmp == 0;
			break;
		case LESS_THAN:
			met = cmp < 0;
			break;
		case GREATER_THAN:
			met = cmp > 0;
			break;
		case NOT_EQUALS:
			met = cmp != 0;
			break;
		default:
			met = false;
		}
		// Callers get the ordinal, so reordering the Condition constants changes what is returned.
		// The first constant gives 0, which stays distinct from -1.
		return met ? c.ordinal() : -1;
	}

	/** Compares dotted versions part by part; missing parts count as 0, so "1.0" equals "1". */
	private static int compare(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Both strings passed isValidVersion, so every part is digits. "1.0" against "1"
			// compares 1 with 1, then 0 with the missing part, 0: they are equal.
			long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
			long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	// ----- custom filter -----

	/**
	 * Checks that the custom filter service is a loaded flow or Java service whose signature
	 * holds every field of the custom filter specification (when that specification is loaded).
	 */
	public static void validateCustomService(String svcName) throws ValidationException {
		ResourceBundle bundle = ResourceBundle.getBundle(EnterpriseGatewayMsgBundle.class.getName());
		if (svcName == null || svcName.trim().length() == 0) {
			throw new ValidationException(format(bundle, "149.34", svcName));
		}
		NSName nsName;
		try {
			// A name that NSName.create rejects gets the same message as an empty name.
			nsName = NSName.create(svcName.trim());
		} catch (RuntimeException e) {
			throw new ValidationException(format(bundle, "149.34", svcName));
		}
		NSNode node = Namespace.current().getNode(nsName);
		// A service that is not found gives a null node, which also fails this test and gets
		// message 149.35.
		if (!(node instanceof BaseService)) {
			throw new ValidationException(format(bundle, "149.35", svcName));
		}
		BaseService svc = (BaseService) node;
		if (!svc.getServiceType().isFlowService() && !svc.getServiceType().isJavaService()) {
			throw new ValidationException(format(bundle, "149.35", svcName));
		}
		// If the specification is not loaded, no signature check is done and any flow or Java
		// service passes.
		NSNode specNode = Namespace.current().getNode(NSName.create(CUSTOM_FILTER_SPEC));
		if (specNode instanceof NSService) {
			NSSignature spec = ((NSService) specNode).getSignature();
			NSSignature sig = svc.getSignature();
			// A specification without a signature skips the check. Otherwise a service without a
			// signature fails.
			if (spec != null && (sig == null
					|| !containsFields(sig.getInput(), spec.getInput())
					|| !containsFields(sig.getOutput(), spec.getOutput()))) {
				throw new ValidationException(svcName + format(bundle, "149.36", svcName, CUSTOM_FILTER_SPEC));
			}
		}
	}

	/** True when every field of the required record is in the record by name and type. */
	private static boolean containsFields(NSRecord rec, NSRecord required) {
		// A required record that is missing or has no fields is always satisfied, even by a null
		// record.
		if (required == null) {
			return true;
		}
		NSField[] fields = required.getFields();
		if (fields == null || fields.length == 0) {
			return true;
		}
		if (rec == null) {
			return false;
		}
		for (NSField f : fields) {
			NSField have = rec.getFieldByName(f.getName());
			// Each field must match by name, type and dimensions, so a single value and a list of
			// the same type differ. Extra fields in the service are allowed.
			if (have == null || have.getType() != f.getType() || have.getDimensions() != f.getDimensions()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that the user exists and that the service's ACL lets that user run it. No user means
	 * the Administrator account, as the custom filter runs the service.
	 */
	public static void validateRunAsUser(String runAsUser, String svcName) throws ValidationException {
		// Only null becomes Administrator; an empty string is looked up as it is.
		String name = runAsUser == null ? "Administrator" : runAsUser;
		User user = UserManager.getUser(name);
		boolean allowed = false;
		// An unknown user is refused without the ACL being consulted.
		if (user != null) {
			String acl = svcName == null ? null : ACLManager.getAclGroup(svcName);
			allowed = ACLManager.allow(acl, user);
		}
		if (!allowed) {
			ResourceBundle bundle = ResourceBundle.getBundle(EnterpriseGatewayMsgBundle.class.getName());
			throw new ValidationException(format(bundle, "149.37", name, svcName));
		}
	}

	private static String format(ResourceBundle bundle, String key, Object... args) {
		// The text is looked up by key and its placeholders are filled from args in order.
		return com.wm.util.i18n.MessageFormatter.format(com.wm.app.b2b.server.BundleUtil.getString(bundle, key), args);
	}
}
