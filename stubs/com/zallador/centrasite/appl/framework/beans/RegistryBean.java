package com.zallador.centrasite.appl.framework.beans;

import javax.xml.registry.infomodel.Key;

/**
 * Stand-in for the registry application framework's bean: an object kept in the registry,
 * with a key, a name and a description.
 */
public interface RegistryBean {

	Key getKey();

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);
}
