package com.zallador.wsstack.deployer.api.policy;

import java.io.File;
import java.util.Collection;

import org.apache.neethi.Policy;

/**
 * Stand-in for the web-service stack's listener of the policy repository: told when a policy
 * file is added, updated, deleted, or discarded because it holds no valid policy.
 */
public interface WSSPolicyRepoListener {

	void handlePolicyAdded(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);

	void handlePolicyFileUpdated(String oldPolicyId, String newPolicyId, Policy newPolicy, File policyFile,
			Collection<PolicyMessage> messages);

	void handlePolicyFileDeleted(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);

	void handlePolicyFileDiscarded(String policyId, File policyFile, Policy policy, Collection<PolicyMessage> messages);
}
