package com.zallador.centrasite.appl.framework.types;

/**
 * Stand-in for the registry application framework's description of a registry object type.
 */
public class TypeDescription {

	private final String name;

	public TypeDescription(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
