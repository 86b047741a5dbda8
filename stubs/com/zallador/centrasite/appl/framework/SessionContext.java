package com.zallador.centrasite.appl.framework;

import com.zallador.centrasite.appl.framework.persistence.BeanPool;
import com.zallador.centrasite.appl.framework.types.TypeManager;

/**
 * Stand-in for the registry application framework's session context: the bean pool and type
 * manager over the configuration's registry provider.
 */
public class SessionContext {

	private final BeanPool pool;
	private final TypeManager typeManager;

	private SessionContext(Configuration configuration) {
		pool = new BeanPool(configuration);
		typeManager = new TypeManager(configuration);
	}

	/** A context for the configuration, or null if it names no registry provider. */
	public static SessionContext createInstance(Configuration configuration) {
		if (configuration == null || configuration.getRegistryProvider() == null) {
			return null;
		}
		return new SessionContext(configuration);
	}

	public BeanPool getCurrentBeanPool() {
		return pool;
	}

	public TypeManager getTypeManager() {
		return typeManager;
	}
}
