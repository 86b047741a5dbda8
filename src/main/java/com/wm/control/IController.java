package com.wm.control;

import com.wm.data.IData;

import java.util.Enumeration;

/**
 * Receives the readings of the sensors and passes them to the control strategies registered
 * with it.
 */
public interface IController {

    /**
     * A registered strategy receives every later notify call.
     */
    public void register(IControlStrategy strategy) throws ControlException;

    public void unregister(IControlStrategy strategy) throws ControlException;

    public void suspend() throws ControlException;

    public void resume() throws ControlException;

    /** Hands the sensor data to every registered strategy. */
    public void notify(IData sensordata) throws ControlException;

    /** The identities of the registered strategies. */
    public Enumeration list();

    /**
     * Takes an identity as returned by list().
     */
    public IControlStrategy get(Object identity);
}
