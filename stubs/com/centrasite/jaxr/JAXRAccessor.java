package com.centrasite.jaxr;

import javax.xml.registry.JAXRException;
import javax.xml.registry.RegistryService;

/**
 * Stand-in for the registry client's JAXR accessor: gives the registry service of a
 * connection to the file-kept registry. An accessor closes only a connection it opened
 * itself, never one it was handed.
 */
public class JAXRAccessor {

	private final CentraSiteConnection connection;
	private final boolean ownConnection;

	public JAXRAccessor(CentraSiteConnection connection) {
		this.connection = connection;
		this.ownConnection = false;
	}

	public JAXRAccessor(String url, String user, String password, boolean create) throws JAXRException {
		this.connection = new CentraSiteConnection(url, user, password, create);
		this.ownConnection = true;
	}

	public CentraSiteConnection getConnection() {
		return connection;
	}

	public RegistryService getRegSrv() throws JAXRException {
		return connection.getRegistryService();
	}

	public void close() {
		if (ownConnection) {
			try {
				connection.close();
			} catch (JAXRException e) {
				// closing the file registry connection only marks it closed
			}
		}
	}
}
