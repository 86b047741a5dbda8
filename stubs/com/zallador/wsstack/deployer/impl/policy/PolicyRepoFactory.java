package com.zallador.wsstack.deployer.impl.policy;

/**
 * Stand-in for the web-service stack's policy repository factory: all factories give the one
 * repository of the policies directory of the server's Axis2 repository.
 */
public class PolicyRepoFactory {

	private static PolicyRepository repository;

	public static PolicyRepoFactory newInstance() {
		return new PolicyRepoFactory();
	}

	public PolicyRepository getPolicyRepository() {
		synchronized (PolicyRepoFactory.class) {
			if (repository == null) {
				repository = new PolicyRepository(PolicyRepository.policiesDirectory());
			}
			return repository;
		}
	}
}
