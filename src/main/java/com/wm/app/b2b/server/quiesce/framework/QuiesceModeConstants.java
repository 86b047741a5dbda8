package com.wm.app.b2b.server.quiesce.framework;

/**
 * Constants required specific to Quiesce mode utility/framework,
 * shared by the quiesce mode implementations across server code.
 *
 */
public interface QuiesceModeConstants {
	//name of the configuration file used for the quiesce mode process.
	public static final String QUIESCE_CONFIG_FILE_NAME = "quiesce.cnf";
	//server property telling whether IS starts in quiesce mode; cleared once it has been read.
	public static final String QUIESCE_MODE_INDICATOR = "watt.server.quiesce.mode";
	/**
	 * The mode names are passed to the log when the server switches modes or is already in the
	 * requested mode.
	 */
	public static final String MODE_ACTIVE = "ACTIVE";
	public static final String MODE_QUIESCE = "QUIESCE";
	//In the quiesce.cnf file, package name of the quiesce port
	String QUIESCE_PACKAGE = "package";
	//In the quiesce.cnf file quiesce port
	String QUIESCE_PORT = "quiesceport";
	//In the quiesce.cnf file quiesce listner's portAlias
	String PORT_ALIAS = "portAlias";
}
