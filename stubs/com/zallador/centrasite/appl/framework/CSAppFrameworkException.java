package com.zallador.centrasite.appl.framework;

/**
 * Stand-in for the registry application framework's exception: unchecked, raised when the
 * file-kept registry cannot be read or written or a bean cannot be mapped.
 */
public class CSAppFrameworkException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CSAppFrameworkException(String message) {
		super(message);
	}

	public CSAppFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public CSAppFrameworkException(Throwable cause) {
		super(cause);
	}
}
