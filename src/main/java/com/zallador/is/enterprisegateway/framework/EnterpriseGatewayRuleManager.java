package com.zallador.is.enterprisegateway.framework;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the Enterprise Gateway rules from config/security/enterprisegateway and makes them the
 * current rule set. enterpriseGatewayRules.cnf holds the rules, in the order they run, under
 * "rules" and the mobile applications and device types that rules may name; alertOptions.cnf
 * holds the default alert option under "alertOption". Missing files give an empty rule set with
 * no alerts, and are written so the settings have a place to go. A rule that does not load is
 * logged and left out.
 */
public class EnterpriseGatewayRuleManager {

	public static final String RULES = "rules";

	private static EnterpriseGatewayRuleManager instance;

	private final File dir;

	private EnterpriseGatewayRuleManager(File dir) {
		this.dir = dir;
	}

	/**
	 * Loads the rules and starts the denial-of-service handling; called once while the server
	 * starts.
	 */
	public static synchronized void initialize() {
		// A second call returns at once; the rules load only once until shutdown.
		if (instance != null) {
			return;
		}
		File dir = Server.getResources().getEnterpriseGatewayDir();
		EnterpriseGatewayRuleManager mgr = new EnterpriseGatewayRuleManager(dir);
		try {
			DoSHandler.initialize(Server.getResources().getRootDir());
		} catch (IOException e) {
			Server.logError(e);
		}
		mgr.load();
		// The flag is set only after load, so settings read during loading are taken as they are.
		EnterpriseGatewayRuleSet.setInitialized(true);
		instance = mgr;
	}

	public static synchronized void shutdown() {
		// After shutdown both getInstance methods give null, and a later initialize loads
		// everything again.
		EnterpriseGatewayUnblockIP.shutdown();
		EnterpriseGatewayRuleSet.setInitialized(false);
		EnterpriseGatewayRuleSet.setInstance(null);
		instance = null;
	}

	/** The manager; null before initialize and after shutdown. */
	public static EnterpriseGatewayRuleManager getInstance() {
		return instance;
	}

	/**
	 * The alert option for violations of the named rule, whatever the action it took: the rule's
	 * own option, or the rule set's default. Null when the rules are not loaded or there is no
	 * such rule.
	 */
	public EnterpriseGatewayAlertOption getAlertOption(String ruleName, String action) throws ValidationException {
		// The set is read once into a local because a reload may replace the current set
		// meanwhile.
		EnterpriseGatewayRuleSet set = EnterpriseGatewayRuleSet.getInstance();
		if (set == null) {
			return null;
		}
		EnterpriseGatewayRule rule = set.getRule(ruleName);
		if (rule == null) {
			return null;
		}
		EnterpriseGatewayAlertOption option = rule.getAlertOption();
		return option == null ? set.getDefaultAlertOption() : option;
	}

	private void load() {
		File rulesFile = new File(dir, EnterpriseGatewayConstants.RULE_SET_CONFIG_FILENAME);
		File alertFile = new File(dir, EnterpriseGatewayConstants.ALERT_CONFIG_FILENAME);
		List<EnterpriseGatewayRule> rules = new ArrayList<EnterpriseGatewayRule>();
		List<String> apps = new ArrayList<String>();
		List<String> devices = new ArrayList<String>();
		EnterpriseGatewayAlertOption defaultOption = null;

		IData rulesData = read(rulesFile);
		if (rulesData != null) {
			IDataMap map = new IDataMap(rulesData);
			// A missing list gives an empty list.
			String[] a = map.getAsStringArray(EnterpriseGatewayConstants.MOBILE_APPLICATIONS);
			if (a != null) {
				apps.addAll(Arrays.asList(a));
			}
			String[] d = map.getAsStringArray(EnterpriseGatewayConstants.MOBILE_APP_DEVICE_TYPES);
			if (d != null) {
				devices.addAll(Arrays.asList(d));
			}
			// the rules are read once the lists exist, since mobile filters check their names
			// against the current set
			EnterpriseGatewayRuleSet.setInstance(new EnterpriseGatewayRuleSet(rules, null, apps, devices));
			// Until the full set replaces it, this set, which has no rules, is the current one.
			IData[] ruleData = map.getAsIDataArray(RULES);
			if (ruleData != null) {
				for (IData rd : ruleData) {
					// Null entries are skipped. A rule that fails validation is logged, and the
					// rules after it still load.
					if (rd == null) {
						continue;
					}
					try {
						EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
						rule.setIData(rd);
						rules.add(rule);
					} catch (ValidationException e) {
						Server.logError(e);
					}
				}
			}
		}

		IData alertData = read(alertFile);
		if (alertData != null) {
			try {
				defaultOption = EnterpriseGatewayAlertOptionFactory.createAlertOption(
						new IDataMap(alertData).getAsIData(EnterpriseGatewayConstants.ALERT_OPTION));
			} catch (ValidationException e) {
				Server.logError(e);
			}
		}

		EnterpriseGatewayRuleSet set = new EnterpriseGatewayRuleSet(rules, defaultOption, apps, devices);
		EnterpriseGatewayRuleSet.setInstance(set);
		// Defaults are written only when the rules file is absent. A file that exists but cannot
		// be read is left untouched, and the alert file is written only when it too is absent.
		if (rulesData == null && !rulesFile.exists()) {
			writeDefaults(rulesFile, alertFile, !alertFile.exists());
		}
	}

	private static IData read(File file) {
		// A missing file or a directory gives null without logging; only a read or parse failure
		// is logged.
		if (!file.isFile()) {
			return null;
		}
		try {
			return new IDataXMLCoder().readFromFile(file);
		} catch (IOException e) {
			Server.logError(e);
			return null;
		}
	}

	private static void writeDefaults(File rulesFile, File alertFile, boolean withAlert) {
		try {
			File parent = rulesFile.getParentFile();
			// When the directory cannot be made, nothing is written and nothing is logged.
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				return;
			}
			IDataMap rules = new IDataMap();
			rules.put(RULES, new IData[0]);
			rules.put(EnterpriseGatewayConstants.MOBILE_APPLICATIONS, new String[0]);
			rules.put(EnterpriseGatewayConstants.MOBILE_APP_DEVICE_TYPES, new String[0]);
			new IDataXMLCoder().writeToFile(rulesFile, rules.getIData());
			if (withAlert) {
				IDataMap alert = new IDataMap();
				alert.put(EnterpriseGatewayConstants.ALERT_OPTION, new EnterpriseGatewayAlertOption().getIData());
				new IDataXMLCoder().writeToFile(alertFile, alert.getIData());
			}
		} catch (IOException e) {
			Server.logError(e);
		}
	}
}
