/*
 * Lifecycle states of a publish event, which starts as WAITING.
 */
package com.zallador.is.metadata.apiportal.publish;

public enum PublishState {
	STARTED,
	CANCELLED,
	COMPLETED,
	WAITING,
	CONNECTION_ERROR,
}
