package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.util.TimedCallbackMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * Registry management (NOT for use in projects). 
 * Users should use {@link Registry} class
 * in their own projects.
 * 
 * This class is a Singleton. 
 * 
 *
 */
public class RegistryManager {
	
	/** timeout interval in minutes */
	public static final String REG_TIMEOUT_PROP = "watt.server.metadata.registry.timeout";
	/**
	 * This value is multiplied by 60000 to give milliseconds, so the default of 10 gives 600000
	 * ms.
	 */
	public static final long REG_TIMEOUT_DEFAULT = 10;  // 10 minutes
	
	protected TimedCallbackMap<String,Registry> registries;
	private Collection<Class<? extends RegistryBean>> beanTypes;

	private static RegistryManager instance;
		
	private RegistryManager() {
		super();
		long timeout = 60000 * Long.getLong(REG_TIMEOUT_PROP, REG_TIMEOUT_DEFAULT);
		registries = new TimedCallbackMap<String, Registry>(new RegistryCloser(), Scheduler.getCron(), timeout);
	}
	
	public static RegistryManager getInstance() {
		// Lazy creation has no synchronization, so two threads calling this at the same time could
		// each build their own manager.
		if (instance == null) {
			instance = new RegistryManager();
		}
		return instance;
	}
	
	/**
	 * Set the bean class objects
	 * @param types The bean class types to load
	 */
	public void setBeanTypes(Collection<Class<? extends RegistryBean>> types) {
		beanTypes = types;
	}
	
	/**
	 * Get the Registry instance from the collection of Registry instance objects or create a new instance.
	 * Please check with the IS administrator for your Registry's specific URL, username, and password.
	 * 
	 * @param url The URL where the Registry is located
	 * @param username The Registry's username which is used for the authentication
	 * @param password The password belonging to the Registry user
	 * @return The existing Registry instance or a newly created instance if there isn't yet one
	 * @throws RegistryException 
	 */
	public Registry getRegistry(String url, String username, String password) throws RegistryException {
		checkState();
		String key = makeKey(url, username);
		// A registry is keyed by URL, username and session or thread, so the same credentials used
		// from another session get a separate connection. The password is not part of the key.
		Registry registry = registries.get(key);
		if (registry == null) {
			registry = createAndStoreRegistry(url, username, password, key);
		} else if (registry.isDirty()) {
			registries.remove(key);
			registry = createAndStoreRegistry(url, username, password, key);
		}
		return registry;
	}
	
	/**
	 * Create a new instance of a Registry object and store it in the Registry pool.
	 * 
	 * @param url			The Registry URL
	 * @param username		The Registry username
	 * @param password		The Registry password
	 * @param key			The key to the Registry pool entry
	 * @return				Registry			A newly created Registry object 
	 * @throws RegistryException
	 */
	private Registry createAndStoreRegistry(String url, String username, String password, String key) throws RegistryException {
		Registry registry = new Registry(url, username, password);
		// Bean types must be registered before the registry is stored, so a failure here leaves
		// nothing in the map.
		registry.addBeanTypes(beanTypes);
		registries.put(key, registry);
		return registry;
	}
	
	/**
	 * Closes/releases *a* registry from the <code>registries</code> map
	 * 
	 * @throws RegistryException
	 */
	public void releaseRegistry(String url, String username) throws RegistryException {
		String key = makeKey(url, username);
		// Only the entry for the current session or thread is released, because makeKey includes
		// it.
		Registry reg = registries.get(key);
		if (reg != null) {
			reg.disconnect();
			registries.remove(key);
		}
	}
	/**
	 * Immediately closes all connections in the registry collection
	 */
	public void releaseRegistries() {
		RegistryException excep = null;
		// Entries are removed while keySet is being iterated, which relies on the map tolerating
		// removal during iteration.
		Iterator<String> keys = registries.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Registry reg = registries.get(key);
			try {
				reg.disconnect();
			} catch (RegistryException e) {
				// Only the first failure is kept and logged. The loop keeps going so that every
				// entry is still removed.
				if (excep == null) {
					excep = e;
				}
			}
			registries.remove(key);
		}
		
		if (excep != null) {
			AuditLogManager.errorLog(excep);
		}
	}
	
	/**
	 * Registry makeKey creates a session specific 'key' from the URL, username and sessionID to be used in the registries Map.
	 * If caller is not running in a session context, then a nearly unique hash string is created from the current thread.
	 * 
	 * @param url
	 * @param username
	 * @return String The key string
	 */
	private String makeKey(String url, String username) {
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append('_');
		sb.append(username);
		sb.append('_');
		Session ssn = InvokeState.getCurrentSession();
		if (ssn != null) {
			sb.append(ssn.getSessionID());
		} else {
			// Outside a session the thread's hash code is used, so different threads can share a
			// key only when their hash codes collide.
			String threadStr = Long.toString(Thread.currentThread().hashCode());
			sb.append(threadStr);
		}
		return sb.toString();
	}
	
	private void checkState() {
		// Every Registry needs bean types before it can be used, so an empty or unset collection
		// is rejected before any connection is made.
		if (beanTypes == null || beanTypes.size() == 0) {
			throw new IllegalStateException("You must call RegistryManager.setBeanTypes before you can use this method.");
		}
	}
	
}
