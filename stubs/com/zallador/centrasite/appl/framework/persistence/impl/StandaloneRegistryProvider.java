package com.zallador.centrasite.appl.framework.persistence.impl;

import com.centrasite.jaxr.CentraSiteConnection;

import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry application framework's standalone registry provider: holds the
 * one connection to the registry kept in files under the directory the URL names.
 */
public class StandaloneRegistryProvider {

	private final CentraSiteConnection connection;

	/**
	 * @param create whether a missing registry directory is created
	 */
	public StandaloneRegistryProvider(String url, String user, String password, boolean create) throws JAXRException {
		connection = new CentraSiteConnection(url, user, password, create);
	}

	public CentraSiteConnection getConnection() {
		return connection;
	}
}
