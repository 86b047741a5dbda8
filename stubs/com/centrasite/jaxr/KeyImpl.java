package com.centrasite.jaxr;

import javax.xml.registry.JAXRException;
import javax.xml.registry.infomodel.Key;

/**
 * Stand-in for the registry client's key: the unique id of a registry object in the
 * file-kept registry.
 */
public class KeyImpl implements Key {

	private String id;

	public KeyImpl(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Key) || id == null) {
			return false;
		}
		try {
			return id.equals(((Key) o).getId());
		} catch (JAXRException e) {
			return false;
		}
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id;
	}
}
