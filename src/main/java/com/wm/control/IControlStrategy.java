package com.wm.control;

import com.wm.data.IData;

import java.util.Enumeration;

/**
 * Decides, from the sensor data a controller hands it, how the controls registered with it are
 * stepped, suspended or resumed.
 */
public interface IControlStrategy {

    public String getIdentity() throws ControlException;

    public void handleSensorData(IData sensordata) throws ControlException;

    /**
     * Unlike unregister, declares no ControlException.
     */
    public void register(IControl co);

    public void unregister(IControl co) throws ControlException;

    /** The registered controls. */
    public Enumeration list() throws ControlException;

    /**
     * Looks up a registered control by its getIdentity value.
     */
    public IControl find(String identity) throws ControlException;
}
