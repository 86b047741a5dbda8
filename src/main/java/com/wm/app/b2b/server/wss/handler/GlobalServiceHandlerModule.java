/*
 * Axis2 module whose name GlobalServiceHandler.executeHandlers checks with isEngaged before
 * running any handler chain. Its lifecycle callbacks are empty and it claims no policy assertions,
 * so engaging it acts only as an on/off switch.
 */
package com.wm.app.b2b.server.wss.handler;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

public class GlobalServiceHandlerModule implements Module {

	public static String moduleName = "ServiceHandlerModule";
	/**
	 * Built once at class load from moduleName, with no namespace.
	 */
	public static QName moduleQName = new QName(moduleName);

	@Override
	public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault {
	}

	@Override
	public boolean canSupportAssertion(Assertion assertion) {
		return false;
	}

	@Override
	public void engageNotify(AxisDescription axisDescription) throws AxisFault {
	}

	@Override
	public void init(ConfigurationContext configurationContext, AxisModule axisModule) throws AxisFault {
	}

	@Override
	public void shutdown(ConfigurationContext configurationContext) throws AxisFault {
	}
}
