package com.zallador.centrasite.appl.framework.persistence;

import com.centrasite.jaxr.CentraSiteConnection;
import com.centrasite.jaxr.KeyImpl;
import com.centrasite.jaxr.RegistryStore;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.Organization;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryObject;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryPackage;
import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.centrasite.appl.framework.beans.standard.impl.ConceptImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.ExternalLinkImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.OrganizationImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryObjectImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryPackageImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.ServiceBindingImpl;
import com.zallador.centrasite.appl.framework.beans.standard.impl.SlotImpl;
import com.zallador.centrasite.appl.framework.persistence.search.Search;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry application framework's bean pool over the registry kept in
 * files. Beans are created with a new key; update and delete stage changes that flush
 * writes (referenced beans not yet stored are written with them). A bean's properties are
 * its getter/setter pairs: strings, booleans, numbers, other beans (kept by key) and
 * collections of these; its slots are kept too. Within a pool a key always gives the same
 * bean object.
 */
public class BeanPool {

	private static final Map<Class<?>, Class<?>> STANDARD = new LinkedHashMap<Class<?>, Class<?>>();
	private static final Map<String, Class<?>> STANDARD_BY_TYPE = new HashMap<String, Class<?>>();

	static {
		STANDARD.put(Concept.class, ConceptImpl.class);
		STANDARD.put(Organization.class, OrganizationImpl.class);
		STANDARD.put(ServiceBinding.class, ServiceBindingImpl.class);
		STANDARD.put(ExternalLink.class, ExternalLinkImpl.class);
		STANDARD.put(RegistryPackage.class, RegistryPackageImpl.class);
		STANDARD.put(RegistryEntry.class, RegistryEntryImpl.class);
		STANDARD.put(RegistryObject.class, RegistryObjectImpl.class);
		STANDARD.put(RegistryBean.class, RegistryObjectImpl.class);
		for (Map.Entry<Class<?>, Class<?>> e : STANDARD.entrySet()) {
			if (e.getKey() != RegistryBean.class) {
				STANDARD_BY_TYPE.put(e.getKey().getSimpleName(), e.getValue());
			}
		}
	}

	private final Configuration configuration;
	private final Map<String, RegistryBean> beans = new HashMap<String, RegistryBean>();
	private final Set<RegistryBean> toSave = new LinkedHashSet<RegistryBean>();
	private final Set<RegistryBean> toDelete = new LinkedHashSet<RegistryBean>();

	public BeanPool(Configuration configuration) {
		this.configuration = configuration;
	}

	// ------------------------------------------------------------------ type mapping

	/** The class the pool instantiates for a bean type. */
	public static Class<?> implementationOf(Class<?> type) throws CSAppFrameworkException {
		Bean bean = type.getAnnotation(Bean.class);
		if (bean != null) {
			return bean.implementation();
		}
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			return type;
		}
		Class<?> impl = STANDARD.get(type);
		if (impl == null) {
			throw new CSAppFrameworkException("no implementation is known for bean type " + type.getName());
		}
		return impl;
	}

	/** The registry object type a bean type or bean class is kept as. */
	public static String objectTypeOf(Class<?> type) {
		Deque<Class<?>> queue = new ArrayDeque<Class<?>>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			queue.add(c);
		}
		Set<Class<?>> seen = new HashSet<Class<?>>();
		while (!queue.isEmpty()) {
			Class<?> c = queue.poll();
			if (!seen.add(c)) {
				continue;
			}
			com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject ro = c.getAnnotation(
					com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject.class);
			if (ro != null) {
				return ro.objectTypeName();
			}
			for (Class<?> i : c.getInterfaces()) {
				queue.add(i);
			}
		}
		for (Class<?> std : STANDARD.keySet()) {
			if (std.isAssignableFrom(type) && std != RegistryBean.class) {
				return std.getSimpleName();
			}
		}
		return "RegistryObject";
	}

	private RegistryStore store() throws JAXRException {
		return connection().getStore();
	}

	private CentraSiteConnection connection() {
		return configuration.getRegistryProvider().getConnection();
	}

	// ------------------------------------------------------------------ pool operations

	public synchronized <T extends RegistryBean> T create(Class<T> type) throws CSAppFrameworkException {
		Class<?> impl = implementationOf(type);
		RegistryObjectImpl bean = instantiate(impl);
		bean.setKey(new KeyImpl("uddi:" + UUID.randomUUID()));
		for (Property p : properties(impl)) {
			if (Collection.class.isAssignableFrom(p.setter.getParameterTypes()[0])) {
				p.set(bean, newCollection(p.setter.getParameterTypes()[0]));
			}
		}
		beans.put(bean.getKey().getId(), bean);
		return type.cast(bean);
	}

	public synchronized void update(RegistryBean bean) {
		toDelete.remove(bean);
		toSave.add(bean);
	}

	public synchronized void update(Collection<? extends RegistryBean> beans) {
		for (RegistryBean b : beans) {
			update(b);
		}
	}

	public synchronized void delete(RegistryBean bean) {
		toSave.remove(bean);
		toDelete.add(bean);
	}

	public synchronized void delete(Collection<? extends RegistryBean> beans) {
		for (RegistryBean b : beans) {
			delete(b);
		}
	}

	/** Writes the staged updates, with the beans they refer to that are not stored yet, then the deletes. */
	public synchronized void flush() throws CSAppFrameworkException {
		try {
			RegistryStore store = store();
			Set<String> written = new HashSet<String>();
			Deque<RegistryBean> queue = new ArrayDeque<RegistryBean>(toSave);
			while (!queue.isEmpty()) {
				RegistryBean bean = queue.poll();
				String id = bean.getKey().getId();
				if (!written.add(id)) {
					continue;
				}
				List<RegistryBean> refs = new ArrayList<RegistryBean>();
				store.write(id, toRecord(bean, refs));
				for (RegistryBean ref : refs) {
					if (!written.contains(ref.getKey().getId()) && !store.exists(ref.getKey().getId())) {
						queue.add(ref);
					}
				}
			}
			for (RegistryBean bean : toDelete) {
				store.remove(bean.getKey().getId());
				beans.remove(bean.getKey().getId());
			}
		} catch (JAXRException e) {
			throw new CSAppFrameworkException(e);
		} finally {
			toSave.clear();
			toDelete.clear();
		}
	}

	/** The bean of the given type with the given key, or null if the registry holds none. */
	public synchronized <T extends RegistryBean> T read(Class<T> type, String id) throws CSAppFrameworkException {
		RegistryBean bean = beans.get(id);
		if (bean != null) {
			return type.isInstance(bean) ? type.cast(bean) : null;
		}
		try {
			Properties rec = store().read(id);
			if (rec == null) {
				return null;
			}
			bean = load(rec, type);
			return bean == null ? null : type.cast(bean);
		} catch (JAXRException e) {
			throw new CSAppFrameworkException(e);
		}
	}

	public Search createSearch(Class<? extends RegistryBean> type) {
		return new Search(this, type);
	}

	public Search createSearch() {
		return new Search(this, null);
	}

	public <T extends RegistryBean> List<T> run(Query<T> query) throws CSAppFrameworkException {
		try {
			return query.run(new QueryContext(this, connection()));
		} catch (JAXRException e) {
			throw new CSAppFrameworkException(e);
		}
	}

	/** All stored beans that are of the given type (any type if null). */
	public synchronized List<RegistryBean> all(Class<? extends RegistryBean> type) throws CSAppFrameworkException {
		List<RegistryBean> list = new ArrayList<RegistryBean>();
		try {
			RegistryStore store = store();
			for (String id : store.ids()) {
				RegistryBean bean = beans.get(id);
				if (bean == null) {
					Properties rec = store.read(id);
					if (rec != null) {
						bean = load(rec, type == null ? RegistryBean.class : type);
					}
				}
				if (bean != null && (type == null || type.isInstance(bean))) {
					list.add(bean);
				}
			}
		} catch (JAXRException e) {
			throw new CSAppFrameworkException(e);
		}
		return list;
	}

	// ------------------------------------------------------------------ records

	private RegistryObjectImpl instantiate(Class<?> impl) {
		try {
			Object o = impl.getDeclaredConstructor().newInstance();
			if (!(o instanceof RegistryObjectImpl)) {
				throw new CSAppFrameworkException(impl.getName() + " does not extend " + RegistryObjectImpl.class.getName());
			}
			return (RegistryObjectImpl) o;
		} catch (ReflectiveOperationException e) {
			throw new CSAppFrameworkException("cannot instantiate " + impl.getName(), e);
		}
	}

	/** The class to load a record as, for a caller asking for the given type; null if it is not of that type. */
	private Class<?> implementationFor(Properties rec, Class<?> requested) {
		String beanClass = rec.getProperty(RegistryStore.BEAN_CLASS);
		if (beanClass != null) {
			try {
				Class<?> c = Class.forName(beanClass, true, requested.getClassLoader() != null
						? requested.getClassLoader() : BeanPool.class.getClassLoader());
				return requested.isAssignableFrom(c) ? c : null;
			} catch (ClassNotFoundException e) {
				// the class that wrote the record is gone: fall back on the object type
			}
		}
		String objectType = rec.getProperty(RegistryStore.OBJECT_TYPE);
		if (requested != RegistryBean.class && requested.isInterface() && objectType != null
				&& objectType.equals(objectTypeOf(requested))) {
			try {
				return implementationOf(requested);
			} catch (CSAppFrameworkException e) {
				return null;
			}
		}
		Class<?> std = STANDARD_BY_TYPE.get(objectType);
		if (std == null) {
			std = RegistryObjectImpl.class;
		}
		return requested.isAssignableFrom(std) ? std : null;
	}

	private RegistryBean load(Properties rec, Class<?> requested) throws JAXRException {
		Class<?> impl = implementationFor(rec, requested);
		if (impl == null) {
			return null;
		}
		String id = rec.getProperty(RegistryStore.ID);
		RegistryObjectImpl bean = instantiate(impl);
		bean.setKey(new KeyImpl(id));
		beans.put(id, bean);
		bean.setName(rec.getProperty(RegistryStore.NAME));
		bean.setDescription(rec.getProperty(RegistryStore.DESCRIPTION));
		for (Property p : properties(impl)) {
			Class<?> t = p.setter.getParameterTypes()[0];
			String prefix = "p." + p.name;
			if (Collection.class.isAssignableFrom(t)) {
				Collection<Object> c = newCollection(t);
				int n = Integer.parseInt(rec.getProperty(prefix + ".n", "0"));
				for (int i = 0; i < n; i++) {
					Object v = decode(rec.getProperty(prefix + "." + i));
					if (v != null) {
						c.add(v);
					}
				}
				p.set(bean, c);
			} else if (rec.getProperty(prefix) != null) {
				Object v = decode(rec.getProperty(prefix));
				if (v != null && (t.isInstance(v) || t.isPrimitive())) {
					p.set(bean, v);
				}
			}
		}
		int slots = Integer.parseInt(rec.getProperty("slot.n", "0"));
		for (int i = 0; i < slots; i++) {
			String s = "slot." + i;
			List<String> values = new ArrayList<String>();
			int n = Integer.parseInt(rec.getProperty(s + ".v.n", "0"));
			for (int j = 0; j < n; j++) {
				values.add(rec.getProperty(s + ".v." + j));
			}
			bean.getSlots().add(new SlotImpl(rec.getProperty(s + ".name"), rec.getProperty(s + ".type"), values));
		}
		return bean;
	}

	private Properties toRecord(RegistryBean bean, List<RegistryBean> refs) {
		Properties rec = new Properties();
		rec.setProperty(RegistryStore.OBJECT_TYPE, objectTypeOf(bean.getClass()));
		rec.setProperty(RegistryStore.BEAN_CLASS, bean.getClass().getName());
		if (bean.getName() != null) {
			rec.setProperty(RegistryStore.NAME, bean.getName());
		}
		if (bean.getDescription() != null) {
			rec.setProperty(RegistryStore.DESCRIPTION, bean.getDescription());
		}
		for (Property p : properties(bean.getClass())) {
			Object v = p.get(bean);
			String prefix = "p." + p.name;
			if (v instanceof Collection) {
				int i = 0;
				for (Object e : (Collection<?>) v) {
					String s = encode(e, refs);
					if (s != null) {
						rec.setProperty(prefix + "." + i++, s);
					}
				}
				rec.setProperty(prefix + ".n", String.valueOf(i));
			} else {
				String s = encode(v, refs);
				if (s != null) {
					rec.setProperty(prefix, s);
				}
			}
		}
		if (bean instanceof RegistryObject) {
			int i = 0;
			for (Slot slot : ((RegistryObject) bean).getSlots()) {
				String s = "slot." + i++;
				rec.setProperty(s + ".name", slot.getName());
				if (slot.getSlotType() != null) {
					rec.setProperty(s + ".type", slot.getSlotType());
				}
				List<String> values = slot.getValues();
				int j = 0;
				for (String v : values) {
					if (v != null) {
						rec.setProperty(s + ".v." + j++, v);
					}
				}
				rec.setProperty(s + ".v.n", String.valueOf(j));
			}
			rec.setProperty("slot.n", String.valueOf(i));
		}
		return rec;
	}

	private static String encode(Object v, List<RegistryBean> refs) {
		if (v == null) {
			return null;
		} else if (v instanceof RegistryBean) {
			RegistryBean b = (RegistryBean) v;
			if (b.getKey() == null) {
				return null;
			}
			refs.add(b);
			return "r:" + b.getKey().getId();
		} else if (v instanceof Boolean) {
			return "b:" + v;
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return "i:" + v;
		} else if (v instanceof Long) {
			return "l:" + v;
		} else if (v instanceof Double || v instanceof Float) {
			return "d:" + v;
		}
		return "s:" + v;
	}

	private Object decode(String s) throws JAXRException {
		if (s == null || s.length() < 2) {
			return null;
		}
		String v = s.substring(2);
		switch (s.charAt(0)) {
		case 'r':
			RegistryBean b = beans.get(v);
			if (b == null) {
				Properties rec = store().read(v);
				b = rec == null ? null : load(rec, RegistryBean.class);
			}
			return b;
		case 'b':
			return Boolean.valueOf(v);
		case 'i':
			return Integer.valueOf(v);
		case 'l':
			return Long.valueOf(v);
		case 'd':
			return Double.valueOf(v);
		default:
			return v;
		}
	}

	@SuppressWarnings("unchecked")
	private static Collection<Object> newCollection(Class<?> type) {
		if (Set.class.isAssignableFrom(type)) {
			return new LinkedHashSet<Object>();
		}
		return new ArrayList<Object>();
	}

	// ------------------------------------------------------------------ bean properties

	private static final Map<Class<?>, List<Property>> PROPERTIES = new HashMap<Class<?>, List<Property>>();

	/** Getter/setter pairs of a bean class, other than key, name, description and slots. */
	static synchronized List<Property> properties(Class<?> impl) {
		List<Property> list = PROPERTIES.get(impl);
		if (list != null) {
			return list;
		}
		list = new ArrayList<Property>();
		for (Method getter : impl.getMethods()) {
			String n = getter.getName();
			if (getter.getParameterTypes().length != 0 || getter.getDeclaringClass() == Object.class
					|| Modifier.isStatic(getter.getModifiers())) {
				continue;
			}
			String suffix = n.startsWith("get") ? n.substring(3) : (n.startsWith("is") ? n.substring(2) : null);
			if (suffix == null || suffix.length() == 0 || suffix.equals("Key") || suffix.equals("Name")
					|| suffix.equals("Description") || suffix.equals("Slots")) {
				continue;
			}
			Method setter = null;
			for (Method m : impl.getMethods()) {
				if (m.getName().equals("set" + suffix) && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0].isAssignableFrom(getter.getReturnType())) {
					setter = m;
				}
			}
			if (setter != null) {
				list.add(new Property(suffix, getter, setter));
			}
		}
		PROPERTIES.put(impl, list);
		return list;
	}

	static final class Property {
		final String name;
		final Method getter;
		final Method setter;

		Property(String name, Method getter, Method setter) {
			this.name = name;
			this.getter = getter;
			this.setter = setter;
		}

		Object get(Object bean) {
			try {
				return getter.invoke(bean);
			} catch (ReflectiveOperationException e) {
				throw new CSAppFrameworkException("cannot read property " + name + " of " + bean.getClass().getName(), e);
			}
		}

		void set(Object bean, Object value) {
			try {
				setter.invoke(bean, value);
			} catch (ReflectiveOperationException e) {
				throw new CSAppFrameworkException("cannot set property " + name + " of " + bean.getClass().getName(), e);
			}
		}
	}
}
