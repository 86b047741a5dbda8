package com.centrasite.jaxr;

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
		return (o instanceof Key) && id != null && id.equals(((Key) o).getId());
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id;
	}
}
