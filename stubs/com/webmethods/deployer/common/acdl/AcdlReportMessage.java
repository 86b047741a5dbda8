package com.webmethods.deployer.common.acdl;

/**
 * Stand-in for the deployer's report message: one line of a deployment report, with its
 * kind, text, the asset (component) it concerns, the asset type and the failure, if any.
 */
public class AcdlReportMessage {

	/** Kind of a report message. */
	public enum MessageType {
		MESSAGE, SUCCESS, WARNING, ERROR
	}

	private final MessageType messageType;
	private final String message;
	private final String componentName;
	private final String componentType;
	private final Throwable exception;

	public AcdlReportMessage(MessageType messageType, String message) {
		this(messageType, message, null, null, null);
	}

	public AcdlReportMessage(MessageType messageType, String message, String componentName, String componentType) {
		this(messageType, message, componentName, componentType, null);
	}

	public AcdlReportMessage(MessageType messageType, String message, String componentName, String componentType,
			Throwable exception) {
		this.messageType = messageType;
		this.message = message;
		this.componentName = componentName;
		this.componentType = componentType;
		this.exception = exception;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public String getMessage() {
		return message;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getComponentType() {
		return componentType;
	}

	public Throwable getException() {
		return exception;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(messageType).append(": ").append(message);
		if (componentName != null) {
			sb.append(" [").append(componentName);
			if (componentType != null) {
				sb.append(", ").append(componentType);
			}
			sb.append(']');
		}
		if (exception != null) {
			sb.append(" (").append(exception).append(')');
		}
		return sb.toString();
	}
}
