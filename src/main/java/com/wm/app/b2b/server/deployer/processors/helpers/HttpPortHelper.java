/*
 * Handles HTTP listener ports by adding port and bind address to PortHelper's common parameters.
 * They are extracted before the base parameters but substituted after them. The listener key
 * combines protocol, bind address and port.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class HttpPortHelper extends PortHelper {
    public HttpPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }

    @Override
    public void extractParameters() {
        // port and bind address are extracted before the base parameters
        extractPortParameter();
        extractBindAddressParameter();
        super.extractParameters();
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substitutePortParameter();
        substituteBindAddressParameter();
    }

    @Override
    public String getKey() {
        return ListenerKeyGenerator.getHttpPortKey(getProtocol(), getBindAddress(), getPort());
    }
}
