/*
 * The one exception type the converter methods throw. It is built either from a resource bundle
 * key, with optional source ID and substitution text, or by wrapping another exception; a
 * BrokerException supplies its text in the default locale.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerException;

import com.wm.util.LocalizedException;

import java.util.Locale;

/*
 * Exception class used to indicate failure of type coding converters.
 */
public class TypeCoderException
extends LocalizedException {


	public TypeCoderException(
		Class bundleClass,
		String bundleKey,
		String sourceID,
		String substitution) {
		super(bundleClass, bundleKey, sourceID, substitution);
	}

	public TypeCoderException(Class bundleClass, String bundleKey, String sourceID) {
		super(bundleClass, bundleKey, sourceID);
	}

	public TypeCoderException(BrokerException e) {
		super(e.toString(Locale.getDefault()));
	}

	public TypeCoderException(Exception e) {
		super(e);
	}

}
