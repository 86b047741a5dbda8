package com.webmethods.fabric.agent;

import com.webmethods.fabric.agent.policy.IPolicyManager;
import com.webmethods.fabric.agent.policy.Policy;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the runtime policy agent. No policy agent server can be had, so this is a
 * plain agent that is always reported as not configured: it records its configuration file
 * and start, its policy manager knows no policies, and the handlers refuse messages whose
 * policies they cannot enforce.
 */
public class FabricAgent {

	private static final FabricAgent INSTANCE = new FabricAgent();

	private final IPolicyManager policyManager = new IPolicyManager() {
		public Policy lookupPolicy(String policyId) {
			return null;
		}
	};

	private File configFile;
	private Properties properties;
	private boolean started;

	private FabricAgent() {
	}

	public static FabricAgent getInstance() {
		return INSTANCE;
	}

	/**
	 * Records the agent's registry file and settings; the file need not exist, since the agent
	 * is not configured either way.
	 */
	public synchronized void load(Properties properties, String configFile) {
		this.properties = properties == null ? new Properties() : properties;
		this.configFile = configFile == null ? null : new File(configFile);
	}

	public synchronized void start() {
		started = true;
	}

	public synchronized void stop() {
		started = false;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/** Always false: there is no policy agent server for this agent to be configured with. */
	public boolean isConfigured() {
		return false;
	}

	public synchronized File getConfigFile() {
		return configFile;
	}

	public IPolicyManager getPolicyManager() {
		return policyManager;
	}

	public String toString() {
		return "policy agent (not configured" + (started ? ", started" : "") + ")";
	}
}
