package com.wm.app.b2b.server.migrate.cmd;

/**
 * A server property whose default changed between releases: its allowed values, the value older
 * installations assumed and the value new ones assume. Identified by name.
 */
public class PropertySettings {

	private final String name;
	private String[] values;
	private String oldDefault;
	private String newDefault;

	public PropertySettings(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the array given, without copying it. Returns this so the setters can be chained.
	 */
	public PropertySettings setValues(String[] values) {
		this.values = values;
		return this;
	}

	public String[] getValues() {
		return values;
	}

	public PropertySettings setOldDefault(String oldDefault) {
		this.oldDefault = oldDefault;
		return this;
	}

	public String getOldDefault() {
		return oldDefault;
	}

	public PropertySettings setNewDefault(String newDefault) {
		this.newDefault = newDefault;
		return this;
	}

	public String getNewDefault() {
		return newDefault;
	}

	/**
	 * A property that older installations did not have, so it has no old default.
	 */
	public boolean isNew() {
		// Any property without an old default counts as new.
		return oldDefault == null;
	}

	/**
	 * Hash and equality depend on the name alone, so a set holds one entry per property whatever
	 * its values and defaults.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropertySettings && name.equals(((PropertySettings) obj).name);
	}
}
