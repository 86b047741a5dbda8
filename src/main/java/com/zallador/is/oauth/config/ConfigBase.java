package com.zallador.is.oauth.config;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * Base class for OAuth objects.
 */
public abstract class ConfigBase implements Serializable 
{
	//----------------------------------------------------------------------------
	// Enums, constants, fields
	//----------------------------------------------------------------------------

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;
	
	/** Is this a DB update object? True=Yes, False=No */
	boolean isUpdate = false;
	
	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public ConfigBase() {
		super();
	}
	
	/**
	 * Constructor. Map is used to store configuration details.
	 */
	public ConfigBase(AbstractMap<String, Object> map) {
		super();
		
		// setMap is abstract, so this calls the subclass override before the subclass's own field
		// initialisers have run.
		setMap(map);
	}

	
	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	/**
	 * Get whether this object is an update to existing DB data.
	 * @return True if update.
	 */
	public boolean isUpdate() {
		// The flag is only read and written here; subclasses never change it in setMap or
		// getAsMap.
		return isUpdate;
	}
	
	/**
	 * Set whether this object is an update to existing DB data.
	 * @param isUpdate True if update.
	 */	
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	/**
	 * Set contents of object from supplied map.
	 * 
	 * @param  map  Map containing data to set in object.
	 */	
	abstract public void setMap(AbstractMap<String, Object> map);
	
	/**
	 * Set contents of supplied map from this object.
	 * 
	 * @param  map  Map to populate
	 */	
	abstract public void getAsMap(AbstractMap<String, Object> map);
}
