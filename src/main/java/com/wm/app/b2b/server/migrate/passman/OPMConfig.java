package com.wm.app.b2b.server.migrate.passman;

import java.io.File;

/**
 * The outbound password manager configuration (passman.cnf) of the configuration directory of a
 * source or destination installation, read and written as the server itself does.
 */
public class OPMConfig extends com.wm.app.b2b.server.util.security.OPMConfig {

	public OPMConfig(File configDir) {
		// All behavior comes from the server's own OPMConfig, built on the given configuration
		// directory.
		super(configDir);
	}
}
