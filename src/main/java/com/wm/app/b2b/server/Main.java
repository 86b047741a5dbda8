package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.zallador.osgi.is.launcher.ISLauncher;
import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.identity.IssuedTokenService;
import com.zallador.security.sin.esapi.EsapiEncoder;
import com.zallador.security.sin.esapi.IEncoder;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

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

    /**
     * Runs the OSGi framework that hosts the server (Apache Felix, embedded, its storage in
     * felix-cache under the home directory): ISLauncher, the server's activator, gets the system
     * bundle's context, through which the server looks up the host's services, and the context
     * registers the stand-ins of those services: the ESAPI encoder and the SAML token service.
     */
    private static Felix startOSGi() {
	try {
	    Map<String, Object> config = new HashMap<String, Object>();
	    config.put(Constants.FRAMEWORK_STORAGE, new File(Config.getProperty(".", "watt.server.homeDir"), "felix-cache").getPath());
	    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
	    // no URL stream handlers of bundles: the server installs none
	    config.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
	    config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, Collections.singletonList(new ISLauncher()));
	    Felix framework = new Felix(config);
	    framework.start();
	    BundleContext context = framework.getBundleContext();
	    context.registerService(IEncoder.class.getName(), new EsapiEncoder(), null);
	    Hashtable<String, String> saml = new Hashtable<String, String>();
	    saml.put("samlVersion", "2.0");
	    context.registerService(InternalSecurityTokenService.class.getName(), new IssuedTokenService(), saml);
	    return framework;
	} catch (Exception e) {
	    // the server starts without the host's services, as it logs when it looks them up
	    e.printStackTrace();
	    return null;
	}
    }

    private static void handleStart(String[] argv, String serviceName, boolean isExit) {
	Felix framework = startOSGi();
	Server.start(argv);
	if (framework != null) {
	    try {
		framework.stop();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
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
