package com.zallador.centrasite.appl.framework.persistence.search;

import com.centrasite.jaxr.RegistryStore;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.Collection;

/**
 * Stand-in for the registry application framework's predicate factory. A property holding a
 * collection passes when one of its elements does; values of different types are compared
 * as numbers if both are numbers, else by their text.
 */
public final class Predicates {

	private Predicates() {
	}

	private interface Test {
		boolean test(Object propertyValue, Object value);
	}

	private static Predicate of(String property, final Object value, Class<? extends RegistryBean> beanClass,
			final Test t) {
		if (property == null) {
			throw new CSAppFrameworkException("a predicate needs a property");
		}
		return new Predicate(property, beanClass) {
			protected boolean test(Object propertyValue) {
				if (propertyValue instanceof Collection) {
					for (Object e : (Collection<?>) propertyValue) {
						if (t.test(e, value)) {
							return true;
						}
					}
					return false;
				}
				return t.test(propertyValue, value);
			}
		};
	}

	/** Compares the property value with the given value; null when they cannot be compared. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Integer compare(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof RegistryBean) {
			a = ((RegistryBean) a).getKey() == null ? null : ((RegistryBean) a).getKey().getId();
		}
		if (b instanceof RegistryBean) {
			b = ((RegistryBean) b).getKey() == null ? null : ((RegistryBean) b).getKey().getId();
		}
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	public static Predicate eq(String property, Object value) {
		return eq(property, value, null);
	}

	public static Predicate eq(String property, Object value, Class<? extends RegistryBean> beanClass) {
		return of(property, value, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				if (p == null || v == null) {
					return p == v;
				}
				Integer c = compare(p, v);
				return c != null && c == 0;
			}
		});
	}

	public static Predicate ne(String property, Object value, Class<? extends RegistryBean> beanClass) {
		final Predicate eq = eq(property, value, beanClass);
		return new Predicate(property, beanClass) {
			protected boolean test(Object propertyValue) {
				return !eq.test(propertyValue);
			}
		};
	}

	public static Predicate lt(String property, Object value, Class<? extends RegistryBean> beanClass) {
		return of(property, value, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				Integer c = compare(p, v);
				return c != null && c < 0;
			}
		});
	}

	public static Predicate le(String property, Object value, Class<? extends RegistryBean> beanClass) {
		return of(property, value, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				Integer c = compare(p, v);
				return c != null && c <= 0;
			}
		});
	}

	public static Predicate gt(String property, Object value, Class<? extends RegistryBean> beanClass) {
		return of(property, value, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				Integer c = compare(p, v);
				return c != null && c > 0;
			}
		});
	}

	public static Predicate ge(String property, Object value, Class<? extends RegistryBean> beanClass) {
		return of(property, value, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				Integer c = compare(p, v);
				return c != null && c >= 0;
			}
		});
	}

	/** SQL LIKE on the property's text: % is any run of characters, _ one character. */
	public static Predicate like(String property, String pattern, Class<? extends RegistryBean> beanClass) {
		return of(property, pattern, beanClass, new Test() {
			public boolean test(Object p, Object v) {
				return p != null && RegistryStore.like(p.toString(), (String) v);
			}
		});
	}
}
