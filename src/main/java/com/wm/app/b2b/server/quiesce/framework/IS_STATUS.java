package com.wm.app.b2b.server.quiesce.framework;

/**
 * Represents the IS status during quiesce mode command processing. This status indicates whether quisce command is executed during start-up or after starting IS, i.e., during "ACTIVE" status.
 *
 */
public enum IS_STATUS {
	/**
	 * Passed to quiesceAssets; goQuiet here always passes ACTIVE.
	 */
	START_UP,
    ACTIVE
}
