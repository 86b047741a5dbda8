package com.zallador.wsstack.deployer.impl.policy;

/**
 * Stand-in for the web-service stack's policy manager factory: all factories give the one
 * manager over the policy repository.
 */
public class PolicyManagerFactory {

	private static PolicyManager manager;

	public static PolicyManagerFactory newInstance() {
		return new PolicyManagerFactory();
	}

	public PolicyManager getPolicyManager() {
		synchronized (PolicyManagerFactory.class) {
			if (manager == null) {
				manager = new PolicyManager(PolicyRepoFactory.newInstance().getPolicyRepository());
			}
			return manager;
		}
	}
}
