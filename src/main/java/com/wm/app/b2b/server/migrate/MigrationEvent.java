package com.wm.app.b2b.server.migrate;

/**
 * One outcome reported by a migrator: which migrator, the item it concerns (a file, a package),
 * the message and, for a failure, the error.
 */
public class MigrationEvent {

	private final String migratorName;
	private final String item;
	private final String message;
	private final boolean successful;
	private final String errorMessage;
	private final Throwable exception;

	public MigrationEvent(String migratorName, String item, String message) {
		this(migratorName, item, message, true, null, null);
	}

	public MigrationEvent(String migratorName, String item, String message, boolean successful) {
		this(migratorName, item, message, successful, null, null);
	}

	/**
	 * The short constructors record a success unless successful is given, and never carry an
	 * error.
	 */
	public MigrationEvent(String migratorName, String item, String message, boolean successful,
			String errorMessage, Throwable exception) {
		this.migratorName = migratorName;
		this.item = item;
		this.message = message;
		this.successful = successful;
		this.errorMessage = errorMessage;
		this.exception = exception;
	}

	public String getMigratorName() {
		return migratorName;
	}

	public String getResourceName() {
		return item;
	}

	/**
	 * The message; a message key given instead of text is resolved.
	 */
	public String getMessage() {
		// Resolved on every call, so the bundle text is used even when the event was built with a
		// key.
		return message == null ? null : MigrationUtil.formatMessage(message);
	}

	public boolean isSuccessful() {
		return successful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// For example "[FAILED] jdbc: pool.xml - message (error text)"; the error text is shown
		// only for failures.
		sb.append(successful ? "[OK] " : "[FAILED] ").append(migratorName).append(": ").append(item);
		if (message != null) {
			sb.append(" - ").append(getMessage());
		}
		if (!successful && errorMessage != null) {
			sb.append(" (").append(errorMessage).append(')');
		}
		return sb.toString();
	}
}
