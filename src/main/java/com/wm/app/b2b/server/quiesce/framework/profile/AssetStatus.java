/*
 * Values for both of an Asset's logical and physical status fields.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * Asset Status enum
 */

public enum AssetStatus {

	LOGICALLY_ENABLED,
	LOGICALLY_DISABLED,
	PHYSICALLY_ENABLED,
	PHYSICALLY_DISABLED;
}
