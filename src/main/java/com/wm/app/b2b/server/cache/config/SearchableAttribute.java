/*
 * Holds one search attribute definition in immutable fields: its name, extraction method, class or
 * expression, properties and position. It exposes these as IData for the server's IData coding.
 */
package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataCodable;

public class SearchableAttribute implements IDataCodable {

	private final int index;
	private final String name;
	private final String extractMenthod;
	private final String classOrExpression;
	private final String properties;

	public SearchableAttribute(String name, String extractMenthod, String classOrExpression, String properties,
			int index) {
		super();
		this.name = name;
		this.extractMenthod = extractMenthod;
		this.classOrExpression = classOrExpression;
		this.properties = properties;
		this.index = index;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the extractMenthod
	 */
	public String getExtractMenthod() {
		return extractMenthod;
	}

	/**
	 * @return the classOrExpression
	 */
	public String getClassOrExpression() {
		return classOrExpression;
	}

	/**
	 * @return the properties
	 */
	public String getProperties() {
		return properties;
	}

	/**
	 * The fields are final, so the object keeps its constructor values after this call.
	 */
	@Override
	public void setIData(IData idata) {
	}

	@Override
	public IData getIData() {

		// The IData keys mirror the field names, including the spelling extractMenthod.
		IDataMap iDataMap = new IDataMap();
		
		iDataMap.put("name", name);
		iDataMap.put("extractMenthod", extractMenthod);
		iDataMap.put("classOrExpression", classOrExpression);
		iDataMap.put("properties", properties);
		iDataMap.put("index", index);

		return iDataMap.getIData();
	}

}
