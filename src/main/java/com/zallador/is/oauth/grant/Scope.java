/*
 * Holds a scope's name, type and values, and converts them to and from an IData record under the
 * keys "name", "type" and "values" for IDataCodable encoding.
 */
package com.zallador.is.oauth.grant;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

class Scope implements IDataCodable {
	private String name, type;
	private String[] values;

	Scope(String name, String type, String[] values) {
		this.name = name;
		this.type = type;
		this.values = values;
	}

	/**
	 * Reads back the same three keys that getIData writes.
	 */
	public void setIData(IData idata) {
		IDataMap map = new IDataMap(idata);
		name = map.getAsNonEmptyString("name");
		type = map.getAsNonEmptyString("type");
		values = map.getAsStringArray("values");
	}

	@Override
	public IData getIData() {
		return IDataFactory.create(new Object[][] {
				{ "name", name }, 
				{ "type", type }, 
				{ "values", values } });
	}

}
