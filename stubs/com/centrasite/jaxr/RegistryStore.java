package com.centrasite.jaxr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.registry.JAXRException;

/**
 * Stand-in for the registry server: the registry kept in files under one directory, one
 * properties file per registry object, named after the object's key. A record holds the
 * object type, name, description, the bean class that wrote it (if any), its bean
 * properties, slots, classifications and providing organization.
 */
public class RegistryStore {

	public static final String ID = "id";
	public static final String OBJECT_TYPE = "objectType";
	public static final String BEAN_CLASS = "beanClass";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ORGANIZATION = "organization";
	/** Classifications: class.n, then class.i.scheme and class.i.value. */
	public static final String CLASSIFICATION = "class";

	private static final String SUFFIX = ".properties";

	private final File directory;

	public RegistryStore(File directory) {
		this.directory = directory;
	}

	public File getDirectory() {
		return directory;
	}

	private File fileOf(String id) throws JAXRException {
		try {
			return new File(directory, URLEncoder.encode(id, "UTF-8") + SUFFIX);
		} catch (UnsupportedEncodingException e) {
			throw new JAXRException(e);
		}
	}

	public synchronized boolean exists(String id) throws JAXRException {
		return id != null && fileOf(id).isFile();
	}

	/** The record of the object with the given key, or null if there is none. */
	public synchronized Properties read(String id) throws JAXRException {
		if (id == null) {
			return null;
		}
		File f = fileOf(id);
		if (!f.isFile()) {
			return null;
		}
		Properties rec = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			rec.load(in);
		} catch (IOException e) {
			throw new JAXRException("cannot read registry object " + id + " from " + f, e);
		}
		return rec;
	}

	/** Writes the record through a temporary file, so a reader never sees half a record. */
	public synchronized void write(String id, Properties rec) throws JAXRException {
		File f = fileOf(id);
		File tmp = new File(directory, f.getName() + ".tmp");
		rec.setProperty(ID, id);
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				rec.store(out, null);
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			tmp.delete();
			throw new JAXRException("cannot write registry object " + id + " to " + f, e);
		}
	}

	/** Removes the object; returns false if it was not there. */
	public synchronized boolean remove(String id) throws JAXRException {
		File f = fileOf(id);
		if (!f.isFile()) {
			return false;
		}
		if (!f.delete()) {
			throw new JAXRException("cannot delete registry object " + id + " at " + f);
		}
		return true;
	}

	/** The keys of all objects in the registry. */
	public synchronized List<String> ids() throws JAXRException {
		List<String> ids = new ArrayList<String>();
		String[] names = directory.list();
		if (names == null) {
			throw new JAXRException("registry directory " + directory + " cannot be listed");
		}
		try {
			for (String n : names) {
				if (n.endsWith(SUFFIX)) {
					ids.add(URLDecoder.decode(n.substring(0, n.length() - SUFFIX.length()), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new JAXRException(e);
		}
		return ids;
	}

	/** The (scheme key, value) classifications of a record. */
	public static List<String[]> classifications(Properties rec) {
		List<String[]> list = new ArrayList<String[]>();
		int n = Integer.parseInt(rec.getProperty(CLASSIFICATION + ".n", "0"));
		for (int i = 0; i < n; i++) {
			list.add(new String[] { rec.getProperty(CLASSIFICATION + "." + i + ".scheme"),
					rec.getProperty(CLASSIFICATION + "." + i + ".value") });
		}
		return list;
	}

	public static void addClassification(Properties rec, String schemeKey, String value) {
		int n = Integer.parseInt(rec.getProperty(CLASSIFICATION + ".n", "0"));
		rec.setProperty(CLASSIFICATION + "." + n + ".scheme", schemeKey);
		rec.setProperty(CLASSIFICATION + "." + n + ".value", value == null ? "" : value);
		rec.setProperty(CLASSIFICATION + ".n", String.valueOf(n + 1));
	}

	public static boolean hasClassification(Properties rec, String schemeKey, String value) {
		for (String[] c : classifications(rec)) {
			if (c[0] != null && c[0].equals(schemeKey) && c[1] != null && c[1].equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** SQL LIKE matching: % is any run of characters and _ one character. */
	public static boolean like(String value, String pattern) {
		if (value == null || pattern == null) {
			return false;
		}
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return value.matches("(?s)" + re);
	}
}
