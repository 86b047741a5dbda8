/*
 * Scope holds a scope name and its string values. The values are filled from a map and copied back
 * into one through the setMap and getAsMap pair from ConfigBase, and they can also be packed into
 * bytes and read back. getValuesAsBytes wraps the array in an IData record under the key "values"
 * and encodes it with IDataBinCoder. setValuesFromBytes decodes that same shape and reads the same
 * key, so both methods must keep that key name in step.
 */
package com.zallador.is.oauth.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.AbstractMap;

/**
 * Represents a scope value.
 */
public class Scope extends ConfigBase {

	// ----------------------------------------------------------------------------
	// Constants / static
	// ----------------------------------------------------------------------------

	/** @hidden {@link Serializable} */
	private static final long serialVersionUID = 1L;

	public static final String SCOPE_TABLE = "IS_OAUTH_SCOPE";

	public static String[] SCOPE_COLUMNS = {
		"SCOPE_NAME",
		"SCOPE_VALUE"
	};

	// ----------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------

	private String   name;
	private String[] values;

	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public Scope() {
		super();
	}

	/**
	 * Constructor. Map is used to store configuration details.
	 */
	public Scope(AbstractMap<String, Object> map) {
		super();
		
		// A null map makes setMap return at once, so both fields stay null instead of the
		// constructor failing.
		this.setMap(map);
	}

	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------
	
	/**
	 * Returns the scope name
	 *
	 * @return scope name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Sets the scope name
	 *
	 * @param name The scope name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the scope values
	 *
	 * @param values The scope values
	 */
	public void setValues(String[] values) {
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}

	@Override
	public void setMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}
		
		// A missing key sets the field to null; a value of the wrong type makes the cast throw
		// ClassCastException.
		this.setName(  (String)map.get("name"));
		this.setValues( (String[])map.get("values"));
	}

	@Override
	public void getAsMap(AbstractMap<String, Object> map) {
		if (map == null) {
			return;
		}

		map.put("name",  getName());
		// The map receives the same array object this scope holds, so later changes to either one
		// show in both.
		map.put("values",getValues());
	}

	public byte[] getValuesAsBytes() throws IOException {
		IData data = IDataFactory.create(new Object[][]{
			{"values", getValues()}
		});

		IDataBinCoder coder = new IDataBinCoder();
		return coder.encodeToBytes(data);
	}

	public void setValuesFromBytes(byte[] bytes) throws IOException {
		IDataBinCoder coder = new IDataBinCoder();
		// The decoded IData is wrapped in an IDataMap so the "values" entry can be read back as a
		// string array, which then replaces the current values as a whole.
		IDataMap datamap    = new IDataMap(coder.decodeFromBytes(bytes));

		setValues(datamap.getAsStringArray("values"));
	}
}
