package com.wm.app.b2b.server.wss.auth;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

/**
 * The Axis2 module that, when engaged, makes the authorization handler check the ACLs of the web
 * service descriptors and handlers on every message.
 */
public class AuthorizationModule implements Module {

    /**
     * Name under which this module is registered and engaged.
     */
    public static final String moduleName = "WmAuthorization";

    public void init(ConfigurationContext configContext, AxisModule module) throws AxisFault {
    }

    public void engageNotify(AxisDescription axisDescription) throws AxisFault {
    }

    /**
     * The module claims no policy assertion, so applyPolicy, which does nothing, is never given
     * one of its own.
     */
    public boolean canSupportAssertion(Assertion assertion) {
        return false;
    }

    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault {
    }

    public void shutdown(ConfigurationContext configurationContext) throws AxisFault {
    }
}
