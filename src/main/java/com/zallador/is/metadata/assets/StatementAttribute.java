/*
 * Holds a property value of any type together with an optional datatype URI and language tag. The
 * two-argument constructor leaves both null, and getValue and toString render the value with
 * String.valueOf, so a null value reads as "null".
 */
package com.zallador.is.metadata.assets;

import java.net.URI;

public class StatementAttribute<E> extends Attribute {

	private final E 	_value;
	private final URI 	_dataType;
	private final String 	_language;

	public StatementAttribute(String property, E value,
			final URI dataType, final String language)
	{
		super(property);
		_value = value;
		_dataType = dataType;
		_language = language;
	}

	public StatementAttribute(String property, E value)
	{
		this(property, value, null, null);
	}

	public String getValue()
	{
		// works fine for E = Boolean, String or Integer
		return String.valueOf(_value);
	}

	public URI getDatatype()
	{
		return _dataType;
	}

	public String getLanguage()
	{
		return _language;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
