package com.wm.msg;

import java.io.Serializable;

/**
 * One header of a message envelope: a name and its text value (sequence numbers, the
 * persistence type, the destination id, ...).
 */
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	/** A header without name or value. */
	public Header() {
		this(null, null);
	}

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Header)) {
			return false;
		}
		Header h = (Header) o;
		// Equal when names and values both match, a null matching only a null. hashCode uses the
		// same two fields.
		return eq(name, h.name) && eq(value, h.value);
	}

	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String toString() {
		// Missing parts print as "null", so new Header() shows "null=null".
		return name + "=" + value;
	}
}
