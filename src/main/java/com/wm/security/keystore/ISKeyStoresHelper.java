package com.wm.security.keystore;

import com.wm.util.ServerException;

/**
 * Lists the stores that ISKeyStoreManager knows.
 */
public class ISKeyStoresHelper {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final ISKeyStoresHelper INSTANCE = new ISKeyStoresHelper();

	private ISKeyStoresHelper() {
	}

	public static ISKeyStoresHelper getInstance() {
		return INSTANCE;
	}

	/** The aliases of the truststores, in the order they are defined. */
	public String[] listTrustStoreNames() throws ServerException {
		return ISKeyStoreManager.getInstance().listTrustStoreNames();
	}
}
