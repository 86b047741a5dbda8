package com.wm.app.b2b.server.control;

import com.wm.control.ControlException;
import com.wm.control.IControlStrategy;
import com.wm.control.IController;
import com.wm.data.IData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ServerController is an implementation of IController.
 * The ServerController uses IControlStrategy as the main component
 * of monitoring and controlling the IS server.
 */
public class ServerController implements IController {
	/**
	 * The name of the key under which sensor data carries the name of
	 * the sensor that produced it.
	 */
	public static final String KEY_SENSOR_NAME = "SENSOR_NAME";

	private static ServerController _instance;
	
	private Hashtable _strategyRegistry = new Hashtable(11);
		
	private ServerController() {
	}

	/**
	 * Lazy creation without synchronization; concurrent first calls can each build a separate
	 * instance.
	 */
	public static ServerController getInstance() {
		if (_instance == null) {
			_instance = new ServerController();
		}
		return _instance;
	}

	public void register(IControlStrategy strategy) throws ControlException {
		// Registering a second strategy with the same identity replaces the first.
		this._strategyRegistry.put(strategy.getIdentity(),strategy);
	}

	public void unregister(IControlStrategy strategy) throws ControlException {
		this._strategyRegistry.remove(strategy.getIdentity());
	}

	public void suspend() throws ControlException {
	}

	public void resume() throws ControlException {
	}

	/**
	 * Every registered strategy sees every sensor's data; the first ControlException stops
	 * delivery to the strategies after it and is passed to the caller.
	 */
	public void notify(IData sensordata) throws ControlException {
		Enumeration e = this._strategyRegistry.elements();
		while (e.hasMoreElements()) {
			((IControlStrategy)e.nextElement()).handleSensorData(sensordata);
		}
	}

	public Enumeration list() {
		return this._strategyRegistry.keys();
	}

	public IControlStrategy get(Object identity) {
		return (IControlStrategy)this._strategyRegistry.get(identity);
	}

}
