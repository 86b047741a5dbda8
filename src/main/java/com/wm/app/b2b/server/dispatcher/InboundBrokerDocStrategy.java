/*
 * Singleton control strategy for inbound broker documents. It holds a maximum percentage, the
 * throttle, which is read from configuration and can be changed through setMax. It also schedules
 * each TriggerInputControl as soon as that control is registered.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.data.IData;

public class InboundBrokerDocStrategy extends DefaultControlStrategy
{
  private static final String
    _identity = "InboundBrokerDocStrategy";
    
  private static final InboundBrokerDocStrategy _instance = 
    new InboundBrokerDocStrategy();
  
  private int
    _maxPercentage = 100;
  
  public InboundBrokerDocStrategy()
  {
    super(_identity);
    // Overrides the field's default of 100 with the configured trigger document store throttle.
    _maxPercentage = Configurator.getTriggerDocumentStoreThrottle();
  }
  
  public static InboundBrokerDocStrategy getInstance() {
    return _instance;
  }
  public void handleSensorData(IData sd) throws ControlException {
  }
  public void setMax(int percentage) {
    _maxPercentage = percentage;
  }
  public int getMax() {
    return _maxPercentage;
  }
  public void register(IControl ic)
  { 
    // Schedule trigger input controls as they are registered.
    super.register(ic);
    if (ic instanceof TriggerInputControl)
    {
      TriggerInputControl tic = (TriggerInputControl) ic;
      try {
        // A scheduling failure is ignored, and the control stays registered.
        tic.schedule(false);
      } catch (Exception e) {}
    }
  }
}
