package com.webmethods.fabric.agent.policy;

/**
 * Stand-in for the policy agent's policy: a named policy of a policy type.
 */
public class Policy {

	private final String id;
	private final String policyType;

	public Policy(String id, String policyType) {
		this.id = id;
		this.policyType = policyType;
	}

	public String getId() {
		return id;
	}

	public String getPolicyType() {
		return policyType;
	}

	public String toString() {
		return policyType + ":" + id;
	}
}
