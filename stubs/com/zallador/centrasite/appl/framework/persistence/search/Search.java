package com.zallador.centrasite.appl.framework.persistence.search;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.BeanPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the registry application framework's search: the beans of the pool's
 * registry of the search type (any type if none) that pass all predicates.
 */
public class Search {

	private final BeanPool pool;
	private final Class<? extends RegistryBean> type;
	private final List<Predicate> predicates = new ArrayList<Predicate>();

	public Search(BeanPool pool, Class<? extends RegistryBean> type) {
		this.pool = pool;
		this.type = type;
	}

	public void addPredicate(Predicate predicate) throws CSAppFrameworkException {
		predicates.add(predicate);
	}

	public List<? extends RegistryBean> result() throws CSAppFrameworkException {
		List<RegistryBean> found = new ArrayList<RegistryBean>();
		for (RegistryBean bean : pool.all(type)) {
			boolean all = true;
			for (Predicate p : predicates) {
				all &= p.matches(bean);
			}
			if (all) {
				found.add(bean);
			}
		}
		return found;
	}

	/** The value of the named property of a bean (getter matched without regard to case), or null. */
	static Object valueOf(RegistryBean bean, String property) {
		if (property.equalsIgnoreCase("key") || property.equalsIgnoreCase("id")) {
			return bean.getKey() == null ? null : bean.getKey().getId();
		}
		for (Method m : bean.getClass().getMethods()) {
			String n = m.getName();
			if (m.getParameterTypes().length == 0
					&& (n.equalsIgnoreCase("get" + property) || n.equalsIgnoreCase("is" + property))) {
				try {
					return m.invoke(bean);
				} catch (ReflectiveOperationException e) {
					throw new CSAppFrameworkException("cannot read property " + property + " of " + bean, e);
				}
			}
		}
		return null;
	}
}
