/*
 * Adds SSL settings to HTTP port handling, after all HTTP and common parameters in both extraction
 * and substitution; the key comes from HttpPortHelper unchanged.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

public class HttpsPortHelper extends HttpPortHelper {

    public HttpsPortHelper(Values data, ComponentConfig componentConfig) {
        super(data, componentConfig);
    }
    @Override
    public void extractParameters() {
        super.extractParameters();
        extractSSLParameter();
    }

    @Override
    public void substituteParameters() {
        super.substituteParameters();
        substituteSSLParameter();
    }

}
