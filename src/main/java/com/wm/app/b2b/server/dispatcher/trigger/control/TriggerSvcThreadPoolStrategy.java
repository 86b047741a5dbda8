/*
 * Control strategy registered under a fixed identity and shared through getInstance. The public
 * constructor still allows more instances. Sensor data passed to handleSensorData is accepted
 * without any effect.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

public class TriggerSvcThreadPoolStrategy extends DefaultControlStrategy {
	private static final String _identity = "TriggerSvcThreadPoolStrategy";
	private static final TriggerSvcThreadPoolStrategy _instance = new TriggerSvcThreadPoolStrategy();
	
	public TriggerSvcThreadPoolStrategy() {
		super(_identity);
	}
	
	public static TriggerSvcThreadPoolStrategy getInstance() {
		return _instance;
	}
	
	public void handleSensorData(IData data) throws ControlException {
	}
}
