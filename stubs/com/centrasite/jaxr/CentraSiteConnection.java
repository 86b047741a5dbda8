package com.centrasite.jaxr;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.registry.Connection;
import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry client's connection. No registry server can be had, so the
 * connection opens the registry kept in files under the directory its URL names (a file:
 * URL or a plain path). The file registry has no user administration: the user name only
 * names the caller and its organization, and the password is not checked.
 */
public class CentraSiteConnection implements Connection {

	private final String url;
	private final String user;
	private final RegistryStore store;
	private Set<?> credentials = Collections.emptySet();
	private boolean synchronous = true;
	private volatile boolean closed;
	private CentraSiteRegistryService registryService;

	/**
	 * @param create whether a missing registry directory is created; otherwise it is an error
	 */
	public CentraSiteConnection(String url, String user, String password, boolean create) throws JAXRException {
		this.url = url;
		this.user = user;
		File dir = directoryOf(url);
		if (!dir.isDirectory()) {
			if (!create || !dir.mkdirs()) {
				throw new JAXRException("registry directory " + dir + " does not exist");
			}
		}
		store = new RegistryStore(dir);
	}

	static File directoryOf(String url) throws JAXRException {
		if (url == null || url.trim().length() == 0) {
			throw new JAXRException("no registry URL given");
		}
		if (url.startsWith("file:")) {
			try {
				return new File(new URI(url));
			} catch (Exception e) {
				throw new JAXRException("bad registry URL " + url, e);
			}
		}
		if (url.indexOf("://") > 0) {
			throw new JAXRException("the registry is kept in files: give a file: URL or a directory path, not " + url);
		}
		return new File(url);
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public RegistryStore getStore() throws JAXRException {
		if (closed) {
			throw new JAXRException("connection to " + url + " is closed");
		}
		return store;
	}

	public synchronized CentraSiteRegistryService getRegistryService() throws JAXRException {
		getStore();
		if (registryService == null) {
			registryService = RegistryViews.registryService(this);
		}
		return registryService;
	}

	public void close() throws JAXRException {
		closed = true;
	}

	public boolean isClosed() throws JAXRException {
		return closed;
	}

	public boolean isSynchronous() throws JAXRException {
		return synchronous;
	}

	/**
	 * Only kept; responses always come complete, unlike asynchronous JAXR.
	 */
	public void setSynchronous(boolean synchronous) throws JAXRException {
		this.synchronous = synchronous;
	}

	/**
	 * Credentials are only kept and never checked, whereas JAXR uses them to authenticate with the
	 * registry.
	 */
	public void setCredentials(Set credentials) throws JAXRException {
		this.credentials = credentials == null ? Collections.emptySet() : new HashSet<Object>(credentials);
	}

	public Set getCredentials() throws JAXRException {
		return credentials;
	}

	public String toString() {
		return "CentraSiteConnection[" + url + ", " + user + (closed ? ", closed]" : "]");
	}
}
