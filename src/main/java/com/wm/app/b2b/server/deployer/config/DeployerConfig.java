/*
 * Shared base for composite and component descriptors, holding a name, an implementation and an
 * ordered property list. addProperty and addProperties skip any property already present by
 * equals. The map views are rebuilt from the list on every call, so they never go stale but cost a
 * full scan each time.
 */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DeployerConfig {
	
	protected String name;
	protected List<PropertyConfig> properties = new ArrayList<PropertyConfig>();
	protected ImplementationConfig implementation;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void addProperty(final PropertyConfig propertyConfig) {
		if (!properties.contains(propertyConfig)) {
			properties.add(propertyConfig);
		}
	}

	public void addProperties(final List<PropertyConfig> passedProperties) {
		for (PropertyConfig property: passedProperties) {
			addProperty(property);
		}
	}

	public void removeProperty(final PropertyConfig propertyConfig) {
		properties.remove(propertyConfig);
	}

	public void setImplementation(final ImplementationConfig implementation) {
		this.implementation = implementation;
	}

	public ImplementationConfig getImplementation() {
		return implementation;
	}

	public String getImplementationType() {
		// Yields an empty string rather than null when no implementation is set.
		return getImplementation() != null ? getImplementation().getType() : "";
	}

	public List<PropertyConfig> getProperties() {
		return properties;
	}

	/**
	 * Later properties overwrite earlier ones with the same name, so with two entries named "port"
	 * the map holds the second.
	 */
	public Map<String, PropertyConfig> getPropertiesAsMap() {
		Map<String, PropertyConfig> map = new HashMap<String, PropertyConfig>();
		for (PropertyConfig property : properties) {
			map.put(property.getName(), property);
		}
		return map;
	}

	public Map<String, String> getPropertiesAsStringMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (PropertyConfig property : properties) {
			map.put(property.getName(), property.getValue());
		}
		return map;
	}

	/**
	 * Builds the whole map for a single lookup and returns null when no property has that name.
	 */
	public PropertyConfig getProperty(final String name) {
		Map<String, PropertyConfig> map = getPropertiesAsMap();
		return map.get(name);
	}
}
