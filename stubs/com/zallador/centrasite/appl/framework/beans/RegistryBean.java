package com.zallador.centrasite.appl.framework.beans;

import com.centrasite.jaxr.KeyImpl;

/**
 * Stand-in for the registry application framework's bean: an object kept in the registry,
 * with a key, a name and a description.
 */
public interface RegistryBean {

	KeyImpl getKey();

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
