/*
 * Singleton control strategy named "InboundDeliveryStrategy"; it ignores sensor data because
 * handleSensorData has an empty body.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.control.ControlException;
import com.wm.data.IData;

public class InboundDeliveryStrategy extends DefaultControlStrategy
{
  public static final String 
    _identity = "InboundDeliveryStrategy";
  private static final InboundDeliveryStrategy _instance = 
    new InboundDeliveryStrategy();
  
  public InboundDeliveryStrategy()
  {
    super(_identity);
  }
  public static InboundDeliveryStrategy getInstance()
  {
    return _instance;
  }
  public void handleSensorData(IData sd) throws ControlException
  {
    
  }
}
