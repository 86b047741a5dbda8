package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.control.ControlException;
import com.wm.data.IData;

/**
 * The OutboundBrokerDocReaderStrategy class implements a single process controller strategy
 * which monitors and controls the OutboundBrokerDocReaderListener process.
 * 
 * 
 */
public class OutboundBrokerDocReaderStrategy extends DefaultControlStrategy {
    public static final String NAME = "Outbound Broker Doc Reader Strategy";

    /**
     * Created eagerly; the static block registers it with the server controller when the class
     * loads, and a failed registration is silently ignored.
     */
    private static final OutboundBrokerDocReaderStrategy current = new OutboundBrokerDocReaderStrategy();
    
    static {
        try {
            ServerController.getInstance().register(current);
        } catch (Exception e) {
            // ignore
        }
    }
    
    private OutboundBrokerDocReaderStrategy() {
        super(NAME);    
    }

    public static OutboundBrokerDocReaderStrategy getInstance() {
        return current;
    }
    
    /**
     * Controller Strategy that reads the broker
     * backend server data and irrespective of the data 
     * performs no action.
     */
    @Override
    public void handleSensorData(IData sensordata) throws ControlException {
    //do nothing
    }

}
