package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * This class returns the throttle information.
 */
public class TriggerDispatcherStrategy extends DefaultControlStrategy {

    /**
     * Used both as the registered strategy name and as the identity.
     */
    public static String NAME = "TRIGGER_DISPATCH_STRATEGY";

    private static TriggerDispatcherStrategy _instance;

    /**
     * Current maximum percentage (initialized to 100%)
     */
    private int _maxPercentage = 100;

    public static TriggerDispatcherStrategy getInstance() {
        // Not synchronized, so simultaneous first calls could each build an instance and register
        // with the controller.
        if (_instance == null) {
            _instance = new TriggerDispatcherStrategy();
        }
        return _instance;
    }

    private TriggerDispatcherStrategy() {
        super(NAME);

        // Starts from the configured throttle, which replaces the default of 100.
        _maxPercentage = Configurator.getTiggerExecutionThreadsThrottle();

        ServerController controller = ServerController.getInstance();

        try {
            // A failed registration is ignored; the instance is still returned and usable through
            // getMax and setMax.
            controller.register(this);
        } catch (ControlException e) {}

    }

    /**
     * Sensor data is ignored by this strategy.
     */
    public void handleSensorData(IData data) throws ControlException
    {
    }

    /**
     * Template method normally used to construct a specific implementation of
     * a ControlStrategy.
     * <br/><br/>
     * No specific implementation of getIdentity() for this implementation of a
     * ControlStrategy
     *
     * @return the string specifying the identity of the ControlStrategy.
     */

    public String getIdentity() throws ControlException {
        return NAME;
    }

    /**
     * Method used to signal this ControlStrategy to step up its operations.
     * This method is invoked by some external agent and will cause this
     * strategy to increase the load on the grid. Implementing classes should
     * take into account any thread safety issues.
     * <br/><br/>
     * No specific implementation of the step up logic present for this strategy.
     */

    public void stepUp( int unitsToStepUp) {
        // No implementation
    }

    /**
     * Method used to signal this ControlStrategy to step down its operations.
     * This method is invoked by some external agent and will cause this
     * strategy to decrease the load on the grid. Implementing classes should
     * take into account any thread safety issues.
     * <br/><br/>
     * No specific implementation of the step down logic present for this strategy.
     */
    public void stepDown( int unitsToStepDown) {
        // No implementation
    }

    /**
     * Method used to signal this ControlStrategy to suspend its operations.
     * This method is invoked by some external agent and will cause this
     * strategy to stop any further operations on the grid until otherwise
     * resumed. Implementing classes should take into account any thread
     * safety issues.
     * <br/><br/>
     * No specific implementation of the suspend logic present for this strategy.
     */
    public void suspend() {
        // No implementation
    }

    /**
     * Method used to signal this ControlStrategy to resume its operations.
     * This method is invoked by some external agent and will cause this
     * strategy to restart some operations on the grid.
     * Implementing classes should take into account any thread safety issues.
     * <br/><br/>
     * No specific implementation of the resume logic present for this strategy.
     */
    public void resume() {
        // No implementation
    }

    /**
     * This sets the current percentage throttled
     * @param max percentage to throttle
     */
    public void setMax(int max) {
        // Any int is accepted; no range check is made here.
        _maxPercentage = max;
    }

    /**
     * get the max percenage throttled
     * @return int percentage throttled
     */
    public int getMax() {
        return _maxPercentage;
    }
}
