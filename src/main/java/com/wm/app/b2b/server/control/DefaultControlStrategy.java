package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.Server;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.control.IControlStrategy;
import com.wm.data.IData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Abstract class that implements IControlStrategy. Leaves handleSensorData
 * to subclasses.
 */
public abstract class DefaultControlStrategy implements IControlStrategy {

	private String _id = null;
	/**
	 * Keyed by the identity of each IControl; registering a new control with the same identity
	 * replaces the older one.
	 */
	private Hashtable _group = new Hashtable();

	/**
	 * Constructs a new DefaultControlStrategy with the specified
	 * identity.
	 * @param id The identity of this IControlStrategy.
	 */
	public DefaultControlStrategy(String id) {
		this._id = id;
	}

	/**
	 * Get the identity of this control strategy
	 * @return The identity of this IControlStrategy, which is
	 * what was passed into the constructor.
	 */
	public String getIdentity() throws ControlException {
		return this._id;
	}

	/**
	 * Handle the sensor data that is sent into this IControlStrategy.
	 */
	public abstract void handleSensorData(IData sensordata) throws ControlException;

	/**
	 * Register an IControl that is controlled by this control strategy.
	 */
	public void register(IControl co) {
		try{
			// A control whose getIdentity throws is silently not registered.
			this._group.put(co.getIdentity(),co);
		}catch(ControlException ex){}
	}

	/**
	 * Remove the specified IControl from this strategy's registry.
	 */
	public void unregister(IControl co) throws ControlException {
		this._group.remove(co.getIdentity());
	}

	/**
	 * List the IControl objects controlled by this IControlStrategy.
	 */
	public Enumeration list() throws ControlException {
		// Hashtable enumerations do not fail fast, so changes made during suspendAll or resumeAll
		// do not throw.
		return this._group.elements();
	}

	/**
	 * Find the specified identity in this control strategy's registry.
	 * @param identity The identity of the IControl to find in this strategy
	 * @return The IControl with the matching identity
	 */
	public IControl find(String identity) throws ControlException {
		synchronized (this._group) {
			return (IControl)this._group.get(identity);
		}	
	}
	
	/**
	 * Each failing control is logged and skipped, so one failure does not leave the rest running.
	 */
	protected void suspendAll() {
		try{
			Enumeration e = list();			
			while(e.hasMoreElements()) {
				IControl co = (IControl)e.nextElement();
				try {
					co.suspend();
				} catch(Exception ex) {
					Server.logError(ex);
				}
			}
		}catch(Exception ex) {
			Server.logError(ex);
		}	
	}		

	protected void resumeAll() {
		try{
			Enumeration e = list();			
			while(e.hasMoreElements()) {
				IControl co  = (IControl)e.nextElement();
				try {
					co.resume();
				} catch(Exception ex) {
					Server.logError(ex);
				}
			}
		}catch(Exception ex) {
			Server.logError(ex);
		}	
	}
}
