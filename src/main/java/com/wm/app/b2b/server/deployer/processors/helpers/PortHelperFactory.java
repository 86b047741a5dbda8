package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

/**
 * Factory class to create instances of different PortHelper depending on
 * the nature of PortHelper required such as HTTP, or HTTPS.
 */
public class PortHelperFactory {
    
    /**
     * Gets an instance of PortHelper depending on different protocol.
     * 
     * @param protocol Name of the protocol such as HTTP, HTTPS, etc.
     * @param port The data node describing the requested port.
     * @param componentConfig The reference to the component configuration.
     * @return Returns an instance of requested PortHelper, or <tt>null</tt>
     *  if the protocol is not supported.
     */
    public static PortHelper getPortHelper(String protocol, Values port,
            ComponentConfig componentConfig) {
    	
    	// Protocol names match case-insensitively, so "http" and "HTTP" give the same helper.
    	if ("HTTP".equalsIgnoreCase(protocol)) {
    		return new HttpPortHelper(port, componentConfig);
    	} else if ("HTTPS".equalsIgnoreCase(protocol)) {
    		return new HttpsPortHelper(port, componentConfig);
    	} else if ("FTP".equalsIgnoreCase(protocol)) {
    		return new FtpPortHelper(port, componentConfig);
    	} else if ("FTPS".equalsIgnoreCase(protocol)) {
    		return new FtpsPortHelper(port, componentConfig);
    	} else if ("FilePolling".equalsIgnoreCase(protocol)) {
    		return new FilePollingPortHelper(port, componentConfig);
    	} else if ("Email".equalsIgnoreCase(protocol)) {
    		return new EmailPortHelper(port, componentConfig);
    	}
    	
    	// Callers must handle null for any protocol not listed above.
    	return null;
    }
}
