package com.zallador.centrasite.appl.framework.persistence.search;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * Stand-in for the registry application framework's search predicate: a test on one bean
 * property, optionally limited to beans of one type.
 */
public abstract class Predicate {

	private final String property;
	private final Class<? extends RegistryBean> beanClass;

	protected Predicate(String property, Class<? extends RegistryBean> beanClass) {
		this.property = property;
		this.beanClass = beanClass;
	}

	public String getProperty() {
		return property;
	}

	public Class<? extends RegistryBean> getBeanClass() {
		return beanClass;
	}

	/** Whether the bean is of the predicate's type and its property value passes the test. */
	public boolean matches(RegistryBean bean) {
		if (beanClass != null && !beanClass.isInstance(bean)) {
			return false;
		}
		return test(Search.valueOf(bean, property));
	}

	protected abstract boolean test(Object propertyValue);
}
