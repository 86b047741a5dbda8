package com.wm.app.b2b.server.dispatcher;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class for use by trigger management functions to determine whether
 * an embedded broker has been installed.
 */
public class BrokerDetector {

	/**
	 * The default embedded MW instance: in the form <hostname:port>
	 */
	private String _brokerHost = null;

	/**
	 * The name of the embedded broker instance
	 */
	private String _brokerName = "Broker #1";

	/**
	 * Created lazily by getInstance, so the config file is read once and later changes are not
	 * seen.
	 */
	private static BrokerDetector _singleton = null;

	/**
	 * Get an instance of BrokerDetector.
	 * @return BrokerDetector instance
	 */
	public static synchronized BrokerDetector getInstance() {
		if (_singleton == null) {
			_singleton = new BrokerDetector();
		}
		return _singleton;
	}

	/**
	 * Creates a BrokerDetector
	 */
	private BrokerDetector() {
		String server = null;
		// This port is used unless the config file supplies one.
		int port = 6849;

        // Check for awbrokermon.cfg to determine if broker is installed
        File awbrokermonFile = null;
        try {
            Resources resourceLocator = Server.getResources();
            String brokerInstallDir = resourceLocator.getFilePath(resourceLocator.getBrokerDir());
            // The doubled separator yields an empty path segment, which file systems treat as a
            // single separator.
            awbrokermonFile = new File(brokerInstallDir + File.separatorChar + File.separatorChar + "bin" + File.separatorChar + "awbrokermon.cfg");
        } catch (Throwable e) {}

        // Only when the config file exists is a local broker assumed; otherwise the host stays
        // null.
        if (awbrokermonFile != null && awbrokermonFile.exists() && awbrokermonFile.isFile()) {

        	server = "localhost";

	        // Get broker port out of cfg file
	        BufferedReader in = null;
	        try {
	        	in = new BufferedReader(new FileReader(awbrokermonFile));
	            String line;
	            while ((line = in.readLine()) != null) {
	                int pos = line.indexOf(".port=");
	                // Every ".port=" line overwrites the port, so the last one in the file wins.
	                if (pos != -1) {
	                    String portStr = line.substring(pos + 6).trim();
	                    // A non-numeric value throws, which is logged and stops reading; the port
	                    // read so far is kept.
	                    port = Integer.parseInt(portStr);
	                }
	            }
	        } catch (Throwable t) {
	            Server.logError(t);
	        } finally {
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (IOException e) {}
	            }
	        }
        }

        // A null host is how isBrokerConfigured reports that no broker was detected.
        if (server == null) {
        	_brokerHost = null;
        } else {
        	_brokerHost = IPAddressUtil.concatHostAndPortString(server, port);
        }
	}

	/**
	 * Is the broker configured on this machine?
	 */
	public boolean isBrokerConfigured() {
		return _brokerHost != null;
	}

	/**
	 * Get the host:port combination for the broker configured on this server (null if not configured)
	 * @return host:port
	 */
	public String getBrokerHost() {
		return _brokerHost;
	}

	/**
	 * Get the name of the embedded broker instance
	 * @return broker name
	 */
	public String getBrokerName() {
		return _brokerName;
	}

}
