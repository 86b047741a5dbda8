package com.wm.security.keystore;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.ServerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keystores and truststores of the server, known by alias. They are defined in
 * config/security/keystore/keystore.cnf (and, for a package's own stores, in that file under the
 * package's config directory), an IData with:
 * <ul>
 * <li>keyStores: one IData per keystore: name (the alias), location (the file, relative to the
 * server's home directory unless absolute), type (JKS, PKCS12, ...; default PKCS12), provider
 * (optional), passwordHandle (the handle of the store password in the outbound password store),
 * isHsm ("true" for a hardware module), keyAliases (IData[] of alias and passwordHandle, the
 * password of each private key);</li>
 * <li>trustStores: one IData per truststore: name, location, type, passwordHandle.</li>
 * </ul>
 * Stores are loaded from their files when first asked for or by loadAllStores.
 */
public class ISKeyStoreManager {

	static final String CONFIG_FILE = "security" + File.separator + "keystore" + File.separator + "keystore.cnf";

	private static ISKeyStoreManager instance;

	/** True once loadAllStores has run. */
	public volatile boolean isStoresLoaded;

	private IKeystoreProxy proxy;
	/**
	 * LinkedHashMap keeps definitions in file order. A later definition with the same name
	 * replaces the earlier one but keeps its position.
	 */
	private final Map<String, StoreDef> keyStores = new LinkedHashMap<String, StoreDef>();
	private final Map<String, StoreDef> trustStores = new LinkedHashMap<String, StoreDef>();
	/**
	 * Guards the single read of the server's keystore.cnf. reloadConfig resets it.
	 */
	private boolean configRead;

	/** One keystore or truststore definition, and the store once loaded. */
	static class StoreDef {
		String name;
		String location;
		String type;
		String provider;
		String passwordHandle;
		boolean hsm;
		String packageName;
		final Map<String, String> keyPasswordHandles = new LinkedHashMap<String, String>();
		KeyStore store;
	}

	private ISKeyStoreManager() {
	}

	public static synchronized ISKeyStoreManager getInstance() throws ServerException {
		if (instance == null) {
			instance = new ISKeyStoreManager();
		}
		return instance;
	}

	/** Sets the link to the server that gives the store and key passwords. */
	public synchronized void registerKeystoreProxy(IKeystoreProxy keystoreProxy) throws ServerException {
		// Without a proxy, package stores read their passwords from the server's outbound password
		// store.
		this.proxy = keystoreProxy;
	}

	/**
	 * Reads the definitions and loads every keystore and truststore. A store that does not load is
	 * logged and left unloaded, so it fails again when asked for, and the others stay usable.
	 */
	public synchronized void loadAllStores() throws ServerException {
		// Definitions are read first, so every defined store is tried.
		readConfig();
		// Keystores load before truststores. Each failure is logged and skipped.
		for (StoreDef d : keyStores.values()) {
			loadOrLog(d);
		}
		for (StoreDef d : trustStores.values()) {
			loadOrLog(d);
		}
		// Set even when some stores failed to load.
		isStoresLoaded = true;
	}

	private void loadOrLog(StoreDef d) {
		try {
			load(d);
		} catch (ServerException e) {
			Server.logError(e);
		}
	}

	/** Loads the stores that the package defines in its own config directory. */
	public synchronized void loadPackageStores(String packageName) throws ServerException {
		// The server's definitions are read first, so a package store with the same name then
		// replaces the server's one.
		readConfig();
		File file = new File(Server.getResources().getPackageConfigDir(packageName), CONFIG_FILE);
		readDefinitions(file, packageName);
		for (StoreDef d : keyStores.values()) {
			if (packageName.equals(d.packageName)) {
				// Unlike loadAllStores, the first store that fails stops this method with its
				// exception.
				load(d);
			}
		}
		for (StoreDef d : trustStores.values()) {
			if (packageName.equals(d.packageName)) {
				load(d);
			}
		}
	}

	/** Forgets the stores of the package. */
	public synchronized void unLoadPackageStores(String packageName) throws ServerException {
		// Removing through values() also removes the map entries.
		keyStores.values().removeIf(d -> packageName.equals(d.packageName));
		trustStores.values().removeIf(d -> packageName.equals(d.packageName));
	}

	/** The keystore of the alias, loaded. */
	public synchronized KeyStore getKeyStore(String alias) throws ServerException {
		return load(keyStoreDef(alias));
	}

	/** The truststore of the alias, loaded. */
	public synchronized KeyStore getTrustStore(String alias) throws ServerException {
		return load(trustStoreDef(alias));
	}

	/** The private key entry of the key alias in the keystore of the store alias. */
	public synchronized KeyStore.PrivateKeyEntry getPrivateKeyEntry(String storeAlias, String keyAlias) throws ServerException {
		StoreDef d = keyStoreDef(storeAlias);
		KeyStore ks = load(d);
		// The key password is looked up only after the store has loaded.
		char[] pw = getAliasPassword(storeAlias, keyAlias);
		try {
			KeyStore.Entry e = ks.getEntry(keyAlias, new KeyStore.PasswordProtection(pw));
			// This also covers an absent alias (null entry) and an alias that holds only a
			// certificate.
			if (!(e instanceof KeyStore.PrivateKeyEntry)) {
				throw new ServerException("No private key \"" + keyAlias + "\" in keystore \"" + storeAlias + "\"");
			}
			return (KeyStore.PrivateKeyEntry) e;
		} catch (ServerException e) {
			// Rethrown as is, so its message is not wrapped again below.
			throw e;
		} catch (Exception e) {
			throw new ServerException("Cannot read key \"" + keyAlias + "\" of keystore \"" + storeAlias + "\": "
					+ e.getMessage(), e);
		}
	}

	/** The password of the private key, or the store password when the key has none of its own. */
	synchronized char[] getAliasPassword(String storeAlias, String keyAlias) throws ServerException {
		StoreDef d = keyStoreDef(storeAlias);
		String handle = d.keyPasswordHandles.get(keyAlias);
		// An alias that is not listed, or is listed without a handle, falls back to the store
		// password.
		if (handle == null) {
			handle = d.passwordHandle;
		}
		return password(d, handle);
	}

	/** The certificate of the alias in the truststore (or, failing that, the keystore) of the store alias. */
	public synchronized Certificate getCertifcate(String storeAlias, String certAlias) throws ServerException {
		// The truststore is used when the alias names one or when no keystore has it, so an
		// unknown alias reports a missing truststore.
		StoreDef d = trustStores.containsKey(storeAlias) || !hasKeyStore(storeAlias) ? trustStoreDef(storeAlias)
				: keyStoreDef(storeAlias);
		try {
			Certificate c = load(d).getCertificate(certAlias);
			if (c == null) {
				throw new ServerException("No certificate \"" + certAlias + "\" in store \"" + storeAlias + "\"");
			}
			return c;
		} catch (java.security.KeyStoreException e) {
			throw new ServerException(e);
		}
	}

	/** All certificates of the truststore. */
	public synchronized Certificate[] getTrustedCertificates(String storeAlias) throws ServerException {
		KeyStore ks = load(trustStoreDef(storeAlias));
		List<Certificate> certs = new ArrayList<Certificate>();
		try {
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				Certificate c = ks.getCertificate(e.nextElement());
				// Aliases without a certificate are skipped.
				if (c != null) {
					certs.add(c);
				}
			}
		} catch (java.security.KeyStoreException e) {
			throw new ServerException(e);
		}
		return certs.toArray(new Certificate[certs.size()]);
	}

	/**
	 * The truststore as IData: trustStoreName, location, type and certficateAliases (the aliases
	 * of its certificates).
	 */
	public synchronized IData getTrustStoreAsIData(String storeAlias) throws ServerException {
		StoreDef d = trustStoreDef(storeAlias);
		KeyStore ks = load(d);
		List<String> aliases = new ArrayList<String>();
		try {
			aliases.addAll(Collections.list(ks.aliases()));
		} catch (java.security.KeyStoreException e) {
			throw new ServerException(e);
		}
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IDataUtil.put(c, "trustStoreName", d.name);
		IDataUtil.put(c, "location", d.location);
		IDataUtil.put(c, "type", d.type);
		IDataUtil.put(c, "certficateAliases", aliases.toArray(new String[aliases.size()]));
		c.destroy();
		return data;
	}

	/** True when the keystore of the alias is in a hardware security module. */
	public synchronized boolean isHsm(String storeAlias) throws ServerException {
		return keyStoreDef(storeAlias).hsm;
	}

	synchronized String[] listTrustStoreNames() throws ServerException {
		readConfig();
		// In the order the stores were first defined.
		return trustStores.keySet().toArray(new String[trustStores.size()]);
	}

	// ------------------------------------------------------------------ definitions and loading

	private boolean hasKeyStore(String alias) throws ServerException {
		readConfig();
		return alias != null && keyStores.containsKey(alias);
	}

	private StoreDef keyStoreDef(String alias) throws ServerException {
		readConfig();
		StoreDef d = (alias == null) ? null : keyStores.get(alias);
		if (d == null) {
			throw new ServerException("Keystore alias \"" + alias + "\" is not defined");
		}
		return d;
	}

	private StoreDef trustStoreDef(String alias) throws ServerException {
		readConfig();
		StoreDef d = (alias == null) ? null : trustStores.get(alias);
		if (d == null) {
			throw new ServerException("Truststore alias \"" + alias + "\" is not defined");
		}
		return d;
	}

	/** Forgets the server's own store definitions: they are read from keystore.cnf again when next asked for. */
	public synchronized void reloadConfig() {
		// Package definitions stay, because they come only from loadPackageStores.
		keyStores.values().removeIf(d -> d.packageName == null);
		trustStores.values().removeIf(d -> d.packageName == null);
		configRead = false;
	}

	private void readConfig() throws ServerException {
		if (configRead) {
			return;
		}
		// Set before reading, so a file that fails to parse is not read again until reloadConfig.
		configRead = true;
		readDefinitions(new File(Server.getConfDir(), CONFIG_FILE), null);
	}

	private void readDefinitions(File file, String packageName) throws ServerException {
		// A missing or empty file defines no stores and is not an error.
		if (!file.isFile() || file.length() == 0) {
			return;
		}
		IData data;
		try {
			data = new IDataXMLCoder().readFromFile(file);
		} catch (Exception e) {
			throw new ServerException("Cannot read " + file + ": " + e.getMessage(), e);
		}
		IDataCursor c = data.getCursor();
		IData[] ks = IDataUtil.getIDataArray(c, "keyStores");
		IData[] ts = IDataUtil.getIDataArray(c, "trustStores");
		c.destroy();
		if (ks != null) {
			for (IData one : ks) {
				StoreDef d = definition(one, packageName);
				if (d != null) {
					keyStores.put(d.name, d);
				}
			}
		}
		if (ts != null) {
			for (IData one : ts) {
				StoreDef d = definition(one, packageName);
				if (d != null) {
					trustStores.put(d.name, d);
				}
			}
		}
	}

	private static StoreDef definition(IData one, String packageName) {
		if (one == null) {
			return null;
		}
		IDataCursor c = one.getCursor();
		try {
			StoreDef d = new StoreDef();
			d.name = IDataUtil.getString(c, "name");
			d.location = IDataUtil.getString(c, "location");
			// Definitions without a name or location are skipped silently.
			if (d.name == null || d.location == null) {
				return null;
			}
			d.type = IDataUtil.getString(c, "type");
			if (d.type == null || d.type.length() == 0) {
				d.type = "PKCS12";
			}
			d.provider = IDataUtil.getString(c, "provider");
			d.passwordHandle = IDataUtil.getString(c, "passwordHandle");
			// An absent value, or any value but "true", means not HSM.
			d.hsm = "true".equalsIgnoreCase(IDataUtil.getString(c, "isHsm"));
			d.packageName = packageName;
			IData[] keys = IDataUtil.getIDataArray(c, "keyAliases");
			if (keys != null) {
				for (IData k : keys) {
					IDataCursor kc = k.getCursor();
					String alias = IDataUtil.getString(kc, "alias");
					String handle = IDataUtil.getString(kc, "passwordHandle");
					kc.destroy();
					// Entries without an alias are dropped. A null handle is kept and means the
					// store password is used.
					if (alias != null) {
						d.keyPasswordHandles.put(alias, handle);
					}
				}
			}
			return d;
		} finally {
			c.destroy();
		}
	}

	private KeyStore load(StoreDef d) throws ServerException {
		// Loaded once. A failed load leaves store null, so the next request tries again.
		if (d.store != null) {
			return d.store;
		}
		File f = new File(d.location);
		// Relative locations resolve against the server's home directory, not the working
		// directory.
		if (!f.isAbsolute()) {
			f = new File(Server.getHomeDir(), d.location);
		}
		try {
			KeyStore ks = (d.provider == null || d.provider.length() == 0) ? KeyStore.getInstance(d.type)
					: KeyStore.getInstance(d.type, d.provider);
			// The password is fetched before the file is opened, so a missing password fails
			// without touching the file.
			char[] pw = password(d, d.passwordHandle);
			try (InputStream in = new FileInputStream(f)) {
				ks.load(in, pw);
			}
			d.store = ks;
			return ks;
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerException("Cannot load store \"" + d.name + "\" from " + f + ": " + e.getMessage(), e);
		}
	}

	private char[] password(StoreDef d, String handle) throws ServerException {
		// A missing or empty handle gives an empty password rather than an error.
		if (handle == null || handle.length() == 0) {
			return new char[0];
		}
		try {
			WmSecureString pw;
			// Package stores go through the proxy. Server stores, and any store while no proxy is
			// registered, use the server's outbound password store.
			if (d.packageName != null && proxy != null) {
				pw = proxy.retrivePassword(d.packageName, handle);
			} else {
				PasswordManager store = OutboundPasswordStore.getStore();
				if (store == null) {
					throw new ServerException("The outbound password store is not initialized");
				}
				pw = store.retrievePassword(handle);
			}
			// A handle with no stored password also gives an empty password.
			return (pw == null) ? new char[0] : pw.getChars();
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			// The message names the handle, not the password.
			throw new ServerException("Cannot read password \"" + handle + "\": " + e.getMessage(), e);
		}
	}
}
