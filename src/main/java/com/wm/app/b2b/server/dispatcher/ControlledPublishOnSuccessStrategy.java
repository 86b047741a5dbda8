/*
 * Singleton control strategy that registers itself with the server controller on class load and
 * ignores any registration failure. ControlledPublishOnSuccess registers its limit object with it.
 * handleSensorData does nothing, so this strategy never changes the limit in response to sensor
 * data.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * controls PublishOnSuccess messages in the Dispatcher
 *
 */
public class ControlledPublishOnSuccessStrategy extends DefaultControlStrategy {

  public final static String NAME = "Controlled PublishOnSuccess Strategy";

  private final static ControlledPublishOnSuccessStrategy current = new ControlledPublishOnSuccessStrategy();
  static {
    try {
      ServerController.getInstance().register(current);
    } catch (Exception e) {
    }
  }

  // this is a singleton
  private ControlledPublishOnSuccessStrategy() {
    super(NAME);
  }

  public static ControlledPublishOnSuccessStrategy getInstance() {
    return current;
  }

  @Override
  public void handleSensorData(IData sensordata) throws ControlException {
  }
}
