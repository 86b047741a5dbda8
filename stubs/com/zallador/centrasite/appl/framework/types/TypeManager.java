package com.zallador.centrasite.appl.framework.types;

import com.centrasite.jaxr.RegistryStore;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.BeanPool;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry application framework's type manager. A type exists when it is
 * one of the standard JAXR object types, the type of a registered bean type, or the type of
 * an object kept in the registry.
 */
public class TypeManager {

	private static final List<String> STANDARD_TYPES = Arrays.asList("RegistryObject", "RegistryEntry",
			"RegistryPackage", "Service", "ServiceBinding", "Organization", "User", "Concept",
			"ClassificationScheme", "Classification", "Association", "ExternalLink", "ExternalIdentifier",
			"ExtrinsicObject", "SpecificationLink");

	private final Configuration configuration;

	public TypeManager(Configuration configuration) {
		this.configuration = configuration;
	}

	/** The description of the named type, or null if the registry has no such type. */
	public TypeDescription getType(String name) throws CSAppFrameworkException {
		if (name == null) {
			return null;
		}
		if (STANDARD_TYPES.contains(name)) {
			return new TypeDescription(name);
		}
		for (Class<? extends RegistryBean> type : configuration.getBeanTypes()) {
			if (name.equals(BeanPool.objectTypeOf(type))) {
				return new TypeDescription(name);
			}
		}
		try {
			RegistryStore store = configuration.getRegistryProvider().getConnection().getStore();
			for (String id : store.ids()) {
				Properties rec = store.read(id);
				if (rec != null && name.equals(rec.getProperty(RegistryStore.OBJECT_TYPE))) {
					return new TypeDescription(name);
				}
			}
		} catch (JAXRException e) {
			throw new CSAppFrameworkException(e);
		}
		return null;
	}
}
