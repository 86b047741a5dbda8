package com.zallador.is.assets.lang;

import com.zallador.is.assets.resources.AssetExceptionBundle;
import com.zallador.is.lang.ISException;
import com.zallador.is.log.Message;

public class AssetException extends ISException {

	/**
	 * All messages resolve against AssetExceptionBundle; pass the Message constants defined there.
	 */
	public final static Class BUNDLE = AssetExceptionBundle.class;

	public AssetException(Throwable th) {
		super(th);
	}

	public AssetException(Message message, Object... arguments) {
		super(BUNDLE, message, arguments);
	}

	public AssetException(Message message) {
		super(BUNDLE, message);
	}

}
