package com.centrasite.jaxr.webservice;

import com.centrasite.jaxr.JAXRAccessor;
import com.centrasite.jaxr.RegistryStore;
import com.centrasite.jaxr.RegistryViews;

import java.util.Properties;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Service;

/**
 * Stand-in for the registry client's web service administrator: finds and removes the
 * Service objects of the file-kept registry.
 */
public class WebServiceAdministrator {

	private final JAXRAccessor accessor;

	public WebServiceAdministrator(JAXRAccessor accessor) {
		this.accessor = accessor;
	}

	/** Removes the service with the given key; false if there is no such service. */
	public boolean removeServiceByID(String id) throws JAXRException {
		RegistryStore store = accessor.getConnection().getStore();
		synchronized (store) {
			Properties rec = store.read(id);
			if (rec == null || !"Service".equals(rec.getProperty(RegistryStore.OBJECT_TYPE))) {
				return false;
			}
			return store.remove(id);
		}
	}

	/** The service of the given name in the given namespace, or null. */
	public Service findWebServiceByNamespace(String name, String namespace) throws JAXRException {
		RegistryStore store = accessor.getConnection().getStore();
		String id = findServiceKey(store, name, namespace);
		return id == null ? null : (Service) RegistryViews.view(store, id);
	}

	static String findServiceKey(RegistryStore store, String name, String namespace) throws JAXRException {
		for (String id : store.ids()) {
			Properties rec = store.read(id);
			if (rec != null && "Service".equals(rec.getProperty(RegistryStore.OBJECT_TYPE))
					&& name != null && name.equals(rec.getProperty(RegistryStore.NAME))
					&& RegistryStore.hasClassification(rec, WebServiceRegistrator.NAMESPACE_SCHEME, namespace)) {
				return id;
			}
		}
		return null;
	}
}
