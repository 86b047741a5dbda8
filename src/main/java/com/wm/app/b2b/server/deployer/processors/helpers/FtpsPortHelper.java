/*
 * Extends FTP port handling with the SSL settings and the "secureclients" setting, processed after
 * the FTP ones. The listener key is inherited from FtpPortHelper unchanged.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class FtpsPortHelper extends FtpPortHelper {

    public FtpsPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }

    @Override
    public void extractParameters() {
        super.extractParameters();
        extractSSLParameter();
        extractParameter("secureclients");
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substituteSSLParameter();
        substituteParameter("secureclients");
    }
}
