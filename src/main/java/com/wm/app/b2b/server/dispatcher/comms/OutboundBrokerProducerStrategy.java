/*
 * Provides one shared control strategy under the name NAME, created when the class loads. A static
 * block registers it with the ServerController and ignores any failure to do so. handleSensorData
 * discards every reading.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

public class OutboundBrokerProducerStrategy extends DefaultControlStrategy
{
    public static final String NAME = "Outbound Broker Producer Strategy";
    
    private static final OutboundBrokerProducerStrategy current = new OutboundBrokerProducerStrategy();
    static {
        // The instance field is declared above this block, so it is already set when it is
        // registered.
        try {
        	ServerController.getInstance().register(current);
        } catch (Exception ae) {
        }

    }
    
    private OutboundBrokerProducerStrategy()
    {
         super(NAME);
    }

    public static OutboundBrokerProducerStrategy getInstance()
    {
        return current;
    }

    public void handleSensorData(
        IData          sensordata)
        throws ControlException
    {
        // do nothing
    }
}
