package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;

import java.util.Iterator;

import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicySubject;
import org.apache.neethi.Policy;

/**
 * Stand-in for the web-service stack's policy manager: gives the Neethi policy of an id from
 * the policy repository, and puts the current version of a policy into the deployed services
 * that have it attached.
 */
public class PolicyManager {

	private final PolicyRepository repository;

	PolicyManager(PolicyRepository repository) {
		this.repository = repository;
	}

	/** The policy with the given id, or null if the repository has none. */
	public Policy getPolicy(String policyId) {
		return policyId == null ? null : repository.getPolicy(policyId);
	}

	/**
	 * Replaces the policy of the given id wherever it is attached in the deployed services
	 * (service, operations, messages, endpoints and bindings).
	 */
	public void updateServices(String policyId) throws WSSPolicyException {
		Policy policy = getPolicy(policyId);
		if (policy == null) {
			throw new WSSPolicyException("the policy repository has no policy " + policyId);
		}
		try {
			for (AxisService service : DeployerConfigurationContext.getConfigurationContext().getAxisConfiguration()
					.getServices().values()) {
				update(service, policyId, policy);
			}
		} catch (RuntimeException e) {
			throw new WSSPolicyException("cannot update the services that use policy " + policyId, e);
		}
	}

	private static void update(AxisDescription description, String policyId, Policy policy) {
		PolicySubject subject = description.getPolicySubject();
		if (subject != null && subject.getAttachedPolicyComponent(policyId) != null) {
			subject.updatePolicy(policy);
		}
		for (Iterator<? extends AxisDescription> it = description.getChildren(); it.hasNext();) {
			update(it.next(), policyId, policy);
		}
		if (description instanceof AxisService) {
			for (org.apache.axis2.description.AxisEndpoint endpoint : ((AxisService) description).getEndpoints().values()) {
				update(endpoint, policyId, policy);
				if (endpoint.getBinding() != null) {
					update(endpoint.getBinding(), policyId, policy);
				}
			}
		}
	}
}
