package com.wm.app.b2b.server;

import com.wm.util.Config;

/**
 * Command-line entry point for starting the Server.
 *
 * @see         Server
 */
public class Main {
    protected static String diagnosticPort = null;

    public static String getDiagnosticPort() {
	return diagnosticPort;
    }

    private static void handleStart(String[] argv, String serviceName, boolean isExit) {
	Server.start(argv);
	if (Server.restart()) {
	    // Exit code 42 tells the launching script to restart the server.
	    System.exit(42);
	} else if (isExit) {
	    System.exit(0);
	}
    }

    public static void main(String[] argv) {
	int port = 0;
	String serviceName = null;
	boolean isExit = true;

	// The loop stops one short of the end so every flag always has a value after it; a trailing
	// flag is ignored.
	for (int i = 0; i < (argv.length - 1); i++) {
	    String arg = argv[i];
	    if (arg.equals("-port")) {
		i++;
		// A non-numeric port throws NumberFormatException and aborts startup.
		port = (Integer.valueOf(argv[i])).intValue();

	    } else if(arg.equalsIgnoreCase("-diagnosticport")) {
		i++;
		diagnosticPort = argv[i];
		Config.setProperty("watt.server.diagnostic.port", diagnosticPort);

	    } else if (arg.equals("-home")) {
		i++;
		Config.setProperty("watt.server.homeDir", argv[i]);

	    } else if (arg.equals("-service")) {
		i++;
		serviceName = argv[i];
	    }
	}

	//System property check to see if user has set watt.server.exitOnShutdown to TRUE/FALSE
	//Defaults to true.
	String isShutdownOnExit = System.getProperty("watt.server.exitOnShutdown");
	if ((isShutdownOnExit == null) || (isShutdownOnExit.trim().length() == 0)){
	    isExit = true;
	}
	else {
	    // Any value other than "true", ignoring case, turns exit-on-shutdown off.
	    isExit = (Boolean.valueOf(isShutdownOnExit)).booleanValue();
	}

	// A port of 0 leaves the configured port unchanged.
	if (port != 0) {
	    Config.setProperty("watt.server.port", Integer.toString(port));
	}
	handleStart(argv, serviceName, isExit);
    }
}
