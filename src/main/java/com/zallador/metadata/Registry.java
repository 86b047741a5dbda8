package com.zallador.metadata;

import com.centrasite.jaxr.CentraSiteConnection;
import com.centrasite.jaxr.JAXRAccessor;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.SessionContext;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.centrasite.appl.framework.beans.standard.StandardMappingManager;
import com.zallador.centrasite.appl.framework.persistence.BeanMode;
import com.zallador.centrasite.appl.framework.persistence.Query;
import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;
import com.zallador.centrasite.appl.framework.persistence.search.Predicate;
import com.zallador.centrasite.appl.framework.persistence.search.Predicates;
import com.zallador.centrasite.appl.framework.persistence.search.Search;
import com.zallador.centrasite.appl.framework.types.TypeDescription;
import com.zallador.centrasite.appl.framework.types.TypeManager;
import com.zallador.is.metadata.resources.APExceptionBundle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

/**
 * A concrete wrapper class for a Web Methods Registry.  <code>Registry</code> allows 
 * the caller create, publish and retract bean objects to and from the Registry. 
 * The bean objects are used in exactly the same way as in the Registry Java API, 
 * but they are encapsulated to hide the fact that they are using the Registry Java API classes.
 * Direct access to the Registry Java API is available through the {@link #getJAXRAccessor()} method.
 *
 * <p><strong>You cannot create or use this class on your own. Only 
 * <code>RegistryManager</code> can create <code>Registry</code>.</strong>
 * <p>A <code>Registry</code> object can be retrieved for a given Registry URL, username,
 * and password by calling {@link RegistryManager#getRegistry(String url, String username, String password)}
 * <p>This class should be useful for most use-cases.
 * However, if you need to perform projects that are not covered by this class then 
 * also take a look at the Registry Java API (JAXR).
 * 
 * @see RegistryManager#getRegistry
 *
 */
public class Registry implements Comparable {
	/**
	 * Because this is a compile-time true, the bean listings in publish and retract always run and
	 * logBean always prints.
	 */
	private static final boolean DEBUG = true;
	
	/** flag set in the unit tests only, using the <code>com.zallador.is.test.metadata.isTesting</code> system property */
	private static final boolean TESTING = Boolean.getBoolean("com.zallador.is.test.metadata.isTesting");
	
	private StandaloneRegistryProvider registryProvider;
	private Configuration configuration;
	private SessionContext context;
	
	private String registryURL;
	private String registryUsername;
	private String registryPassword;
	
	/** A "dirty" state is set if the Registry Service encounters a problem. Once a Registry object is 
	 *	corrupted, the Registry Service deletes it and creates a new one in its place.
	 */
	private boolean dirty;
	
	/**
	 * The protected constructor which initializes the member variables.
	 * This constructor is not meant to be called directly. The caller must use 
	 * <br><code>RegistryManager.getInstance().getRegistry(String url, String username, String password)</code> <br>
	 * to instantiate this class.
	 *
	 * @param  url 			The Registry connection URL
	 * @param  username		The Registry username
	 * @param  password		The Registry password
	 * @throws RegistryException
	 */
	protected Registry(String url, String username, String password) throws RegistryException {
		super();
		try {
			registryURL = url;
			registryUsername = username;
			registryPassword = password;
			logDebugInfo();
			// The provider is built before the shutdown hook and session context because both of
			// them hold on to it.
			registryProvider = new StandaloneRegistryProvider(registryURL, registryUsername, registryPassword, true);
			// A hook is added for every Registry constructed, including replacements for dirty
			// ones, and none is ever removed, so each provider's connection is closed at JVM exit.
			Runtime.getRuntime().addShutdownHook(new RegistryShutdownHook(registryProvider));	
			createSessionContext();
			dirty = false;
		} catch (Exception e) {
			throw new RegistryException(e);
		}
	}

	private void logDebugInfo() {
		if (DEBUG) {
			System.out.println("**> Registry constructor: url=" + registryURL 
					+ ", userName=" + registryUsername);
		}
	}
	/**
	 * Creates the session context by retrieving the connection information
	 *
	 * @throws RegistryException 
	 *
	 */
	private void createSessionContext() throws RegistryException {
		configuration = new Configuration();
	    // BACKED mode ties the beans to the registry, and the provider must be set before
	    // createInstance reads this configuration.
	    configuration.setBeanMode(BeanMode.BACKED);
	    configuration.setRegistryProvider(registryProvider);
	    context = SessionContext.createInstance(configuration);
	    // A null context leaves this object unusable, so it is marked dirty before throwing.
	    if (context == null) {
	    	dirty = true;
			throw new RegistryException(APExceptionBundle.CANT_CREATE_CTX);
	    }
	}
	
	/**
	 * Closes the existing Registry connection if it is not already closed. 
	 * After closure the caller may not use this object -- a new one must be created.
	 * <p> 
	 * @throws RegistryException 
	 * 
	 */
	protected void disconnect() throws RegistryException {
		try {
			// A connection that is already closed is left alone, which lets disconnect be called
			// more than once, for example by the timer and by releaseRegistry.
			Connection conn = registryProvider.getConnection();
			if (!conn.isClosed()) {
				log("closing connection " + conn);
				conn.close();
			}
		} catch (JAXRException e) {
			dirty = true;
			throw new RegistryException(APExceptionBundle.CANT_CLOSE_CONN, e);
		}
	}
	
	/**
	 * Load the bean types into the current session context's configuration
	 *
	 * @param types
	 * @throws RegistryException 
	 */
	public void addBeanTypes(Collection<Class<? extends RegistryBean>> types) throws RegistryException {
		// The types are added to the configuration after the context was created from it. A
		// failure part way through leaves the earlier types registered and marks this object
		// dirty.
		Iterator<Class<? extends RegistryBean>> iter = types.iterator();
		try {
			while (iter.hasNext()) {
				Class<? extends RegistryBean> type = iter.next();
				log("registering bean type " + type);
				configuration.addBeanType(type);
	    	}
		} catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(APExceptionBundle.CANT_CREATE_CFG, e);
		}
	}
	
	/**
	 * Wrapper for {@code PoolOf#create(Class)}
	 * <p>
	 * Creates a new instance of a bean
	 * The new instance is an in-memory (cached) object and has not necessarily been 
	 * persisted to the database yet
	 * 
	 * @param registryBeanClass The <code>Class</code> object of the {@code RegistryBean} 
	 * to create. 
	 * @return A new instance of {@code RegistryBean} 
	 */
	public RegistryBean createInstance(Class<? extends RegistryBean> registryBeanClass) {
		// The bean is created only in the current bean pool and reaches the registry only after a
		// publish flushes it.
		RegistryBean bean = context.getCurrentBeanPool().create(registryBeanClass);
		log("created bean: getClass()="+bean.getClass());
		return bean;
	}
	
	/**
	 * Enables the creation of an in-memory Registry Slot bean 
	 * <p> 
	 * @param name The Registry Slot's name
	 * @param value The Registry Slot's value
	 * @param type The Registry Slot's type
	 * @throws RegistryException 
	 */
	public Slot createSlot(String name, String value, String type) throws RegistryException {
		try {
			StandardMappingManager smm = new StandardMappingManager(registryProvider);
			return smm.createSlot(name, value, type);
		} catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(e);
		}
	}
	/**
	 * Publishes the collection of repository objects to the affiliated registry
	 * @param beans The collection of repository objects to publish
	 */
	public void publish(Collection<RegistryBean> beans) {
		if (DEBUG) {
			Iterator<RegistryBean> iter = beans.iterator();
			while (iter.hasNext()) {
				RegistryBean bean = iter.next();
				logBean("publishing bean:", bean);
			}
		}
		// Update only stages the beans in the pool, and the flush sends them to the registry.
		// Without the flush nothing is persisted.
		context.getCurrentBeanPool().update(beans);
		context.getCurrentBeanPool().flush();
	}
	
	/**
	 * Publishes the single repository object to the affiliated registry
	 * @param bean The repository objects to publish
	 * @return The bean's key ID
	 */
	public String publish(RegistryBean bean) {
		logBean("publishing bean:", bean);
		context.getCurrentBeanPool().update(bean);
		context.getCurrentBeanPool().flush();
		// The key is read after the flush, so it reflects the bean as it is once persisted.
		return bean.getKey().getId();
	}
	
	/**
	 * Retracts the given object from the Web Methods Registry.
	 *
	 * @param bean
	 */
	public void retract(RegistryBean bean) {
		logBean("retracting bean:", bean);
		// The delete is staged and takes effect only on the flush that follows.
		context.getCurrentBeanPool().delete(bean);
		context.getCurrentBeanPool().flush();
	}
	
	/**
	 * Retracts the given collection of objects from the Web Methods Registry.
	 *
	 * @param beans
	 */
	public void retract(Collection<? extends RegistryBean> beans) {
		if (DEBUG) {
			Iterator<? extends RegistryBean> iter = beans.iterator();
			while (iter.hasNext()) {
				RegistryBean bean = iter.next();
				logBean("retracting bean:", bean);
			}
		}
		context.getCurrentBeanPool().delete(beans);
		context.getCurrentBeanPool().flush();
	}
	
	public boolean typeExists(String type) throws RegistryException {
		TypeDescription typeDescription = null;
		TypeManager typeManager = context.getTypeManager();
		try {
			typeDescription = typeManager.getType(type);
			// A type name is treated as existing only when the type manager returns a description
			// for it.
			return (typeDescription != null);
		} catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(e);
		}
	}
	/**
	 * Wrapper for {@code PoolOf#read(Class,String)}
	 */
	public RegistryBean read(Class<? extends RegistryBean> clss, String id) {
		return context.getCurrentBeanPool().read(clss, id);
	}
	
	public List<? extends RegistryBean> search(Class<? extends RegistryBean> clss, String property, String value) throws RegistryException {
		List<? extends RegistryBean> list = null;
		try {
			Search search = context.getCurrentBeanPool().createSearch(clss);
			
			// The message shows an eq predicate even when property is null and no predicate is
			// added.
			log("creating predicate [\"" + property + "\" eq \"" + value + "\"], " + clss.toString());
			
			// A null property adds no predicate, so the search returns every bean of the class.
			if (property != null) {
				search.addPredicate(Predicates.eq(property, value));
			}
			list = search.result();
			log("found " + list.size() + " matching bean(s)");
			return list;
		} catch (CSAppFrameworkException e) {
			dirty = true;
			throw new RegistryException(e);
		}
	}
	/**
	 * Predicates are added one after another to a single search, and no bean class is given to the
	 * search itself, only to each predicate. Unlike the other search, a failure here does not mark
	 * this object dirty.
	 */
	public List<? extends RegistryBean> search(SearchPredicate[] predicates) throws RegistryException {
		List<? extends RegistryBean> list = null;
		try {
			Search search = context.getCurrentBeanPool().createSearch();
			for (SearchPredicate p : predicates) {
				Predicate pred = createPredicate(p);
				search.addPredicate(pred);
			}
			list = search.result();
			return list;
		} catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		} 
	}
	private Predicate createPredicate(SearchPredicate sp) throws RegistryException {
		Predicate pred = null;
		try {
			switch (sp.getOperator()) {
			case EQ:
				// Each operator maps to the Predicates factory method of the same name and passes
				// the property, the value and the bean class.
				pred = Predicates.eq(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case NE:
				pred = Predicates.ne(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case LT:
				pred = Predicates.lt(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case LE:
				pred = Predicates.le(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case GT:
				pred = Predicates.gt(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case GE:
				pred = Predicates.ge(sp.getProperty(), sp.getValue(), sp.getBeanClass());
				break;
			case LIKE:
				// The cast cannot fail, because the SearchPredicate constructor rejects LIKE with
				// a value that is not a String.
				pred = Predicates.like(sp.getProperty(), (String) sp.getValue(), sp.getBeanClass());
				break;
			default:
				throw new IllegalArgumentException("bad SearchPredicate: " + sp.toString());
			}
			
		} catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		}
		return pred;
	}
	/**
	 * Wrapper for {@code PoolOf#run(Query)}
	 */
	public List<? extends RegistryBean> runQuery(Query<? extends RegistryBean> query) throws RegistryException {
		try {
			return context.getCurrentBeanPool().run(query);
		} catch (CSAppFrameworkException e) {
			throw new RegistryException(e);
		}
	}
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(registryURL);
		sb.append(", ");
		sb.append(registryUsername);
		sb.append(']');
		return sb.toString();
	}
	/**
	 * Returns the Registry URL
	 */
	public String getURL() {
		return registryURL;
	}	
	/**
	 * Returns the Registry username
	 */
	public String getUsername() {
		return registryUsername;
	}	
	/**
	 * Returns the Registry password
	 */
	public String getPassword() {
		return registryPassword;
	}	
	/**
	 * Wrapper for accessing the JAXR API. <br/>
	 * <em>Use this method at your own risk!
	 * You really do not want to use this method unless you know what you&apos;re doing!
	 * </em> <br/>
	 * 
	 * @return JAXRAccessor
	 * @throws RegistryException
	 */
	public JAXRAccessor getJAXRAccessor() throws RegistryException {
		JAXRAccessor ja = null;
		try {
			Connection conn = registryProvider.getConnection();
			// The open pooled connection is reused when there is one. Otherwise a new accessor
			// opens its own connection with the stored credentials.
			if (!conn.isClosed()) {
				ja = new JAXRAccessor((CentraSiteConnection)conn);
			}
			if (ja == null) {
				ja = new JAXRAccessor(getURL(), getUsername(), getPassword(), true);
			}
			return ja;
		} catch (JAXRException je) {
			throw new RegistryException(je);
		}
	}
	/**
	 * Whether this <code>Registry</code> object is corrupted (non-functional). 
	 * Once a Registry object goes dirty, it cannot be used anymore and must be re-created by the caller.
	 */
	protected boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Log the given message locally to System.out
	 *
	 * @param msg
	 */
	private void log(String msg) {
		System.out.println("** Registry " + msg);
	}
	/**
	 * Log the given bean if debugging mode is enabled
	 * 
	 * @param bean
	 */
	private void logBean(String msg, RegistryBean bean) {
		if (DEBUG && bean != null) {
			log(msg + '\t' + bean.getName());
			if (bean.getKey() != null) {
				log("\t\t" + bean.getKey().getId());
			}
		} 
	}
	
	public int compareTo(Object o) {
		// Two registries compare equal when their URL and username match. Otherwise they are
		// ordered by identity hash code, so the order of unequal registries is not stable across
		// runs and this is not consistent with equals.
		Registry other = (Registry)o;
		if (this.toString().equals(other.toString())) {
			return 0;
		} else if (this.hashCode() > other.hashCode()) {
			return 1;
		}
		return -1;
	}
	
}
