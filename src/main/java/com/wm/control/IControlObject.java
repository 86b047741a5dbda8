package com.wm.control;

/**
 * A control whose capacity moves between a minimum and a maximum in steps: stepUp and stepDown
 * move it by the step size or by a given number of units, stepTo sets it outright.
 */
public interface IControlObject extends IControl {

    public int getMax() throws ControlException;

    public int getMin() throws ControlException;

    /** The amount in use now. */
    public int getActive() throws ControlException;

    public int getStepSize() throws ControlException;

    public boolean isActive() throws ControlException;

    public void setMax(int max) throws ControlException;

    public void setMin(int min) throws ControlException;

    public void setStepSize(int size) throws ControlException;

    /**
     * Moves by getStepSize units.
     */
    public void stepUp() throws ControlException;

    public void stepDown() throws ControlException;

    /**
     * Moves by the given number of units instead of the step size.
     */
    public void stepUp(int units) throws ControlException;

    public void stepDown(int units) throws ControlException;

    /**
     * Sets the capacity directly rather than in steps.
     */
    public void stepTo(int value) throws ControlException;
}
