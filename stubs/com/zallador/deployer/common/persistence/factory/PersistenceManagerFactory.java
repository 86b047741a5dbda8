package com.zallador.deployer.common.persistence.factory;

import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.zallador.deployer.common.persistence.impl.FilePersistenceManager;

/**
 * Stand-in for the deployer's persistence manager factory.
 */
public final class PersistenceManagerFactory {

	private PersistenceManagerFactory() {
	}

	/** A manager keeping artifacts in files under the given directory, which is made if missing. */
	public static PersistenceManager createFilePersistenceManager(String path) throws PersistenceException {
		return new FilePersistenceManager(path);
	}
}
