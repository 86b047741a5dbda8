package com.zallador.centrasite.appl.framework.persistence;

import com.centrasite.jaxr.CentraSiteConnection;

import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.BusinessQueryManager;
import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry application framework's query context: the JAXR managers of the
 * connection and the bean pool a query runs in.
 */
public class QueryContext {

	private final BeanPool pool;
	private final CentraSiteConnection connection;

	QueryContext(BeanPool pool, CentraSiteConnection connection) {
		this.pool = pool;
		this.connection = connection;
	}

	public BusinessQueryManager getBusinessQueryManager() throws JAXRException {
		return connection.getRegistryService().getBusinessQueryManager();
	}

	public BusinessLifeCycleManager getBusinessLifeCycleManager() throws JAXRException {
		return connection.getRegistryService().getBusinessLifeCycleManager();
	}

	public BeanPool getBeanPool() {
		return pool;
	}
}
