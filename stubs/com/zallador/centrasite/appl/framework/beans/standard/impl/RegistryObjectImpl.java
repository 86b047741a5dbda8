package com.zallador.centrasite.appl.framework.beans.standard.impl;

import com.centrasite.jaxr.KeyImpl;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryObject;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;

import java.util.ArrayList;
import java.util.Collection;


/**
 * Stand-in for the registry application framework's base bean implementation. The bean pool
 * gives each bean its key when it creates or reads it; two beans are equal when their keys
 * are, so a bean read twice compares equal.
 */
public class RegistryObjectImpl implements RegistryObject {

	private KeyImpl key;
	private String name;
	private String description;
	private final Collection<Slot> slots = new ArrayList<Slot>();

	public KeyImpl getKey() {
		return key;
	}

	/** Set by the bean pool; the key stays the same for the life of the bean. */
	public void setKey(KeyImpl key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Collection<Slot> getSlots() {
		return slots;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RegistryObjectImpl) || key == null) {
			return false;
		}
		KeyImpl other = ((RegistryObjectImpl) o).key;
		return other != null && key.getId().equals(other.getId());
	}

	public int hashCode() {
		return key == null ? System.identityHashCode(this) : key.getId().hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + (key == null ? null : key.getId()) + ", " + name + "]";
	}
}
