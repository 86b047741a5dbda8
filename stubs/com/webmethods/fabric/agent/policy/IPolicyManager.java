package com.webmethods.fabric.agent.policy;

/**
 * Stand-in for the policy agent's policy manager.
 */
public interface IPolicyManager {

	/** The policy with the given id, or null if the agent knows none. */
	Policy lookupPolicy(String policyId);
}
