package com.zallador.centrasite.appl.framework;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.BeanMode;
import com.zallador.centrasite.appl.framework.persistence.BeanPool;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the registry application framework's configuration: the bean mode, the
 * registry provider and the bean types a session maps. Types may be added after a session
 * was created from it.
 */
public class Configuration {

	private BeanMode beanMode = BeanMode.BACKED;
	private StandaloneRegistryProvider registryProvider;
	private final Set<Class<? extends RegistryBean>> beanTypes = new LinkedHashSet<Class<? extends RegistryBean>>();

	public void setBeanMode(BeanMode beanMode) {
		this.beanMode = beanMode;
	}

	public void setRegistryProvider(StandaloneRegistryProvider registryProvider) {
		this.registryProvider = registryProvider;
	}

	public StandaloneRegistryProvider getRegistryProvider() {
		return registryProvider;
	}

	/** Registers a bean type; it must name (or be) a class the pool can instantiate. */
	public synchronized void addBeanType(Class<? extends RegistryBean> type) throws CSAppFrameworkException {
		BeanPool.implementationOf(type);
		beanTypes.add(type);
	}

	public synchronized Collection<Class<? extends RegistryBean>> getBeanTypes() {
		return Collections.unmodifiableList(new java.util.ArrayList<Class<? extends RegistryBean>>(beanTypes));
	}
}
