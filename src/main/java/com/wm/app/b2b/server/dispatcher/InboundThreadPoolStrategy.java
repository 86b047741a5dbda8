/*
 * Singleton control strategy named "InboundThreadPoolStrategy"; it ignores sensor data because
 * handleSensorData has an empty body.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

public class InboundThreadPoolStrategy extends DefaultControlStrategy
{
  private static final String
    _identity = "InboundThreadPoolStrategy";
  private static final InboundThreadPoolStrategy _instance = 
    new InboundThreadPoolStrategy();
  
  public InboundThreadPoolStrategy() 
  {
    super(_identity);
  }
  public static InboundThreadPoolStrategy getInstance() {
    return _instance;
  }
  public void handleSensorData(IData sd) throws ControlException {
  }
}
