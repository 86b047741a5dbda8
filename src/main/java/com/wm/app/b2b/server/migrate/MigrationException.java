package com.wm.app.b2b.server.migrate;

/**
 * Checked exception for failures while migrating an installation.
 */
public class MigrationException extends Exception {

	/**
	 * Checked, so every migrator step must declare or handle it.
	 */
	private static final long serialVersionUID = 1L;

	public MigrationException() {
		super();
	}

	public MigrationException(String msg) {
		super(msg);
	}

	/**
	 * The message then becomes cause.toString().
	 */
	public MigrationException(Throwable cause) {
		super(cause);
	}

	public MigrationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
