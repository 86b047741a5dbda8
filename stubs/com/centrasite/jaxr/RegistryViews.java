package com.centrasite.jaxr;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.registry.BulkResponse;
import javax.xml.registry.BusinessLifeCycleManager;
import javax.xml.registry.JAXRException;
import javax.xml.registry.JAXRResponse;
import javax.xml.registry.UnsupportedCapabilityException;
import javax.xml.registry.infomodel.Classification;
import javax.xml.registry.infomodel.ClassificationScheme;
import javax.xml.registry.infomodel.Concept;
import javax.xml.registry.infomodel.InternationalString;
import javax.xml.registry.infomodel.Key;
import javax.xml.registry.infomodel.Organization;
import javax.xml.registry.infomodel.RegistryObject;
import javax.xml.registry.infomodel.Service;
import javax.xml.registry.infomodel.User;

/**
 * Stand-in for the registry client's JAXR object model over the file-kept registry. The
 * JAXR interfaces are large, so the objects are proxies over their attributes: a getter
 * returns the attribute of the same name, a setter sets it, and every other JAXR
 * operation raises UnsupportedCapabilityException.
 */
public final class RegistryViews {

	/** Keys of the canonical UDDI taxonomies, which every registry holds. */
	private static final String UDDI_CANONICAL = "uddi:uddi.org:";

	private RegistryViews() {
	}

	/** A proxy of the given JAXR interface over the given attributes. */
	public static <T> T proxy(Class<T> type, Map<String, Object> attributes) {
		return type.cast(Proxy.newProxyInstance(RegistryViews.class.getClassLoader(), new Class<?>[] { type },
				new AttributeHandler(type, attributes)));
	}

	public static InternationalString string(String value) {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("Value", value);
		return proxy(InternationalString.class, a);
	}

	public static String text(InternationalString s) throws JAXRException {
		return s == null ? null : s.getValue();
	}

	public static BulkResponse bulk(Collection<?> objects) {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("Collection", objects);
		a.put("Status", JAXRResponse.STATUS_SUCCESS);
		a.put("RequestId", UUID.randomUUID().toString());
		return proxy(BulkResponse.class, a);
	}

	/** A JAXR view of the stored object with the given key, or null if there is none. */
	public static RegistryObject view(RegistryStore store, String id) throws JAXRException {
		if (id != null && id.startsWith(UDDI_CANONICAL)) {
			Map<String, Object> a = new HashMap<String, Object>();
			a.put("Key", new KeyImpl(id));
			a.put("Name", string(id.substring(UDDI_CANONICAL.length())));
			return proxy(ClassificationScheme.class, a);
		}
		Properties rec = store.read(id);
		return rec == null ? null : view(store, rec);
	}

	static RegistryObject view(RegistryStore store, Properties rec) throws JAXRException {
		String type = rec.getProperty(RegistryStore.OBJECT_TYPE, "RegistryObject");
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("Key", new KeyImpl(rec.getProperty(RegistryStore.ID)));
		a.put("Name", string(rec.getProperty(RegistryStore.NAME)));
		a.put("Description", string(rec.getProperty(RegistryStore.DESCRIPTION)));
		a.put("ObjectType", type);
		List<Classification> classifications = new ArrayList<Classification>();
		for (String[] c : RegistryStore.classifications(rec)) {
			RegistryObject scheme = view(store, c[0]);
			classifications.add(classification(scheme instanceof ClassificationScheme ? (ClassificationScheme) scheme : null,
					c[0], c[1]));
		}
		a.put("Classifications", classifications);
		String org = rec.getProperty(RegistryStore.ORGANIZATION);
		if (org != null && !org.equals(rec.getProperty(RegistryStore.ID))) {
			RegistryObject o = view(store, org);
			a.put("ProvidingOrganization", o);
			a.put("Organization", o);
		}
		if ("Service".equals(type)) {
			return proxy(Service.class, a);
		} else if ("Organization".equals(type)) {
			return proxy(Organization.class, a);
		} else if ("ClassificationScheme".equals(type)) {
			return proxy(ClassificationScheme.class, a);
		} else if ("Concept".equals(type)) {
			return proxy(Concept.class, a);
		}
		return proxy(RegistryObject.class, a);
	}

	static Classification classification(ClassificationScheme scheme, String schemeKey, String value) {
		Map<String, Object> a = new HashMap<String, Object>();
		if (scheme == null && schemeKey != null) {
			Map<String, Object> s = new HashMap<String, Object>();
			s.put("Key", new KeyImpl(schemeKey));
			scheme = proxy(ClassificationScheme.class, s);
		}
		a.put("ClassificationScheme", scheme);
		a.put("Value", value);
		a.put("External", Boolean.TRUE);
		return proxy(Classification.class, a);
	}

	/** The key of the organization kept for a user of the file registry. */
	public static String organizationOf(CentraSiteConnection conn) throws JAXRException {
		String user = conn.getUser() == null ? "" : conn.getUser();
		String id = "uddi:" + UUID.nameUUIDFromBytes(("organization:" + user).getBytes());
		RegistryStore store = conn.getStore();
		synchronized (store) {
			if (!store.exists(id)) {
				Properties rec = new Properties();
				rec.setProperty(RegistryStore.OBJECT_TYPE, "Organization");
				rec.setProperty(RegistryStore.NAME, user);
				store.write(id, rec);
			}
		}
		return id;
	}

	static CentraSiteRegistryService registryService(final CentraSiteConnection conn) {
		final CentraSiteQueryManager[] qm = new CentraSiteQueryManager[1];
		final BusinessLifeCycleManager[] lcm = new BusinessLifeCycleManager[1];
		final CentraSiteRegistryService service = (CentraSiteRegistryService) Proxy.newProxyInstance(
				RegistryViews.class.getClassLoader(), new Class<?>[] { CentraSiteRegistryService.class },
				new Handler(CentraSiteRegistryService.class) {
					Object call(Method m, Object[] args) throws JAXRException {
						String n = m.getName();
						if (n.equals("getBusinessQueryManager")) {
							return qm[0];
						} else if (n.equals("getBusinessLifeCycleManager")) {
							return lcm[0];
						} else if (n.equals("getCaller")) {
							Map<String, Object> a = new HashMap<String, Object>();
							a.put("Key", new KeyImpl("uddi:" + UUID.nameUUIDFromBytes(("user:" + conn.getUser()).getBytes())));
							a.put("Organization", view(conn.getStore(), organizationOf(conn)));
							return proxy(User.class, a);
						}
						return unsupported(m);
					}
				});
		qm[0] = (CentraSiteQueryManager) Proxy.newProxyInstance(RegistryViews.class.getClassLoader(),
				new Class<?>[] { CentraSiteQueryManager.class }, new Handler(CentraSiteQueryManager.class) {
					Object call(Method m, Object[] args) throws JAXRException {
						String n = m.getName();
						if (n.equals("getRegistryService")) {
							return service;
						} else if (n.equals("getRegistryObject") && args.length >= 1) {
							return view(conn.getStore(), (String) args[0]);
						} else if (n.equals("findObjects") && args.length == 7) {
							// Find qualifiers are not passed on, so no sort or match qualifier
							// takes effect, unlike JAXR, where they set the order and matching of
							// results.
							return findObjects(conn.getStore(), (String) args[1], (Collection<?>) args[2],
									(Collection<?>) args[3], (Collection<?>) args[4], (Collection<?>) args[5],
									(Collection<?>) args[6]);
						}
						return unsupported(m);
					}
				});
		lcm[0] = (BusinessLifeCycleManager) Proxy.newProxyInstance(RegistryViews.class.getClassLoader(),
				new Class<?>[] { BusinessLifeCycleManager.class }, new Handler(BusinessLifeCycleManager.class) {
					Object call(Method m, Object[] args) throws JAXRException {
						String n = m.getName();
						if (n.equals("getRegistryService")) {
							return service;
						} else if (n.equals("createKey") && args.length == 1) {
							return new KeyImpl((String) args[0]);
						} else if (n.equals("createInternationalString") && args.length == 1 && args[0] instanceof String) {
							return string((String) args[0]);
						} else if (n.equals("createClassification") && args.length == 3
								&& args[0] instanceof ClassificationScheme) {
							ClassificationScheme scheme = (ClassificationScheme) args[0];
							Classification c = classification(scheme, null, (String) args[2]);
							Object name = args[1];
							c.setName(name instanceof InternationalString ? (InternationalString) name : string((String) name));
							return c;
						}
						// Saving, deleting and the other create methods raise here, while a JAXR
						// life cycle manager offers them.
						return unsupported(m);
					}
				});
		return service;
	}

	static BulkResponse findObjects(RegistryStore store, String objectType, Collection<?> namePatterns,
			Collection<?> externalIdentifiers, Collection<?> classifications, Collection<?> specifications,
			Collection<?> externalLinks) throws JAXRException {
		if (!isEmpty(externalIdentifiers) || !isEmpty(specifications) || !isEmpty(externalLinks)) {
			throw new UnsupportedCapabilityException(
					"the file registry keeps no external identifiers, specifications or external links");
		}
		List<RegistryObject> found = new ArrayList<RegistryObject>();
		for (String id : store.ids()) {
			Properties rec = store.read(id);
			if (rec == null || (objectType != null && !objectType.equals(rec.getProperty(RegistryStore.OBJECT_TYPE)))) {
				continue;
			}
			if (!isEmpty(namePatterns)) {
				boolean match = false;
				for (Object p : namePatterns) {
					String pattern = p instanceof InternationalString ? text((InternationalString) p) : String.valueOf(p);
					match |= RegistryStore.like(rec.getProperty(RegistryStore.NAME), pattern);
				}
				if (!match) {
					continue;
				}
			}
			boolean all = true;
			if (classifications != null) {
				for (Object o : classifications) {
					Classification c = (Classification) o;
					ClassificationScheme scheme = c.getClassificationScheme();
					String schemeKey = scheme == null || scheme.getKey() == null ? null : scheme.getKey().getId();
					all &= RegistryStore.hasClassification(rec, schemeKey, c.getValue());
				}
			}
			if (all) {
				found.add(view(store, rec));
			}
		}
		return bulk(found);
	}

	private static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** Dispatches to call(); what call() does not handle is unsupported. */
	private abstract static class Handler implements InvocationHandler {
		private final Class<?> type;

		Handler(Class<?> type) {
			this.type = type;
		}

		abstract Object call(Method m, Object[] args) throws JAXRException;

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (args == null) {
				args = new Object[0];
			}
			if (m.getDeclaringClass() == Object.class) {
				if (m.getName().equals("equals")) {
					return proxy == args[0];
				} else if (m.getName().equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
			}
			return call(m, args);
		}

		Object unsupported(Method m) throws JAXRException {
			for (Class<?> e : m.getExceptionTypes()) {
				if (e.isAssignableFrom(UnsupportedCapabilityException.class)) {
					throw new UnsupportedCapabilityException(type.getSimpleName() + "." + m.getName()
							+ " is not offered by the file registry");
				}
			}
			throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
		}
	}

	private static final class AttributeHandler extends Handler {
		private final Map<String, Object> attributes;

		AttributeHandler(Class<?> type, Map<String, Object> attributes) {
			super(type);
			this.attributes = attributes;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			if (m.getDeclaringClass() == Object.class && m.getName().equals("equals")) {
				Object other = args[0];
				if (other == proxy) {
					return true;
				}
				Object key = attributes.get("Key");
				if (key != null && other instanceof RegistryObject) {
					try {
						return key.equals(((RegistryObject) other).getKey());
					} catch (JAXRException e) {
						return false;
					}
				}
				return false;
			}
			if (m.getDeclaringClass() == Object.class && m.getName().equals("hashCode")) {
				Object key = attributes.get("Key");
				return key != null ? key.hashCode() : System.identityHashCode(proxy);
			}
			if (m.getDeclaringClass() == Object.class && m.getName().equals("toString")) {
				return attributes.containsKey("Value") ? String.valueOf(attributes.get("Value")) : attributes.toString();
			}
			try {
				return super.invoke(proxy, m, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		Object call(Method m, Object[] args) throws JAXRException {
			String n = m.getName();
			if (n.startsWith("get") && args.length == 0 && n.length() > 3) {
				Object v = attributes.get(n.substring(3));
				// A missing collection attribute reads as an empty list. So
				// BulkResponse.getExceptions gives an empty collection here, where JAXR gives null
				// when there are none.
				if (v == null && Collection.class.isAssignableFrom(m.getReturnType())) {
					return Collections.emptyList();
				}
				if (v == null && m.getReturnType().isPrimitive()) {
					return m.getReturnType() == boolean.class ? Boolean.FALSE : (Object) 0;
				}
				return v;
			}
			if (n.startsWith("is") && args.length == 0 && n.length() > 2) {
				return Boolean.TRUE.equals(attributes.get(n.substring(2)));
			}
			if (n.startsWith("set") && args.length == 1 && n.length() > 3) {
				attributes.put(n.substring(3), args[0]);
				return null;
			}
			return unsupported(m);
		}
	}
}
