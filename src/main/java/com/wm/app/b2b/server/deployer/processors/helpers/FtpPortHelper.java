/*
 * Handles FTP listener ports by adding the port number and bind address to PortHelper's common
 * parameters, after them in both extraction and substitution. The listener key is built from
 * protocol, bind address and port.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class FtpPortHelper extends PortHelper {
    public FtpPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }

    @Override
    public void extractParameters() {
        super.extractParameters();
        extractPortParameter();
        extractBindAddressParameter();
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substitutePortParameter();
        substituteBindAddressParameter();
    }

    @Override
    public String getKey() {
        return ListenerKeyGenerator.getFtpPortKey(getProtocol(), getBindAddress(), getPort());
    }
}
