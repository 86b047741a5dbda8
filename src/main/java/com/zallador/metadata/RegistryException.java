/*
 * Wraps registry failures as localized exceptions, either around a cause or keyed by a message's
 * minor code looked up in the exception bundle.
 */
package com.zallador.metadata;

import com.zallador.is.log.Message;
import com.zallador.is.metadata.resources.APExceptionBundle;
import com.wm.util.LocalizedException;

import java.util.ResourceBundle;

public class RegistryException extends LocalizedException {

	private static final long serialVersionUID = 1L;
	public static final Class<? extends ResourceBundle> BUNDLE = APExceptionBundle.class;

	public RegistryException(Throwable t) {
		super(t);
	}

	public RegistryException(Message msg, Object...params) {
		// The message's minor number, as a string, is the bundle key; params fill that entry's
		// placeholders.
		super(BUNDLE.getName(), String.valueOf(msg.getMinor()), params, BUNDLE.getClassLoader());
	}
	public RegistryException(Message msg) {
		super(BUNDLE.getName(), String.valueOf(msg.getMinor()), BUNDLE.getClassLoader());
	}
}
