package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * Indicates various physical asset types
 */

public enum AssetType {

	/**
	 * Every constant except SCHEDULED_TASK's siblings listed here must have an entry in Asset's
	 * type map.
	 */
	PORT,
	SCHEDULED_TASK,
	GD,
	PACKAGE,
	JMS_CONNECTION_ALIAS,
	WM_MESSAGING_ALIAS,
	CLUSTER;	
}
