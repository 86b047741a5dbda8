/*
 * Keeps one control strategy, registered with the server controller when getInstance first runs;
 * broker transport factories register and unregister their controlled transports with it. Broker
 * sensor reports of CONNECTED or RECONNECTED bring every listed transport's state up to date
 * through changeState, and the first transport that succeeds has its exactly-once support compared
 * with the configured setting, logging an informational message on a mismatch. Other sensors and
 * statuses are ignored.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.control.DefaultControlStrategy;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

public class BrokerTransportFactoryStrategy extends DefaultControlStrategy {

    public static String NAME = "BrokerTransportFactoryStrategy";
    private static BrokerTransportFactoryStrategy _instance;
    private static final boolean _debug = false;

    /**
     * Synchronized so that concurrent first callers create and register only one instance.
     */
    public synchronized static BrokerTransportFactoryStrategy getInstance() {
        if (_instance == null) {
            _instance = new BrokerTransportFactoryStrategy();
        }
        return _instance;
    }

    private BrokerTransportFactoryStrategy() {
        super(BrokerTransportFactoryStrategy.NAME);
        ServerController controller = ServerController.getInstance();
        try {
            controller.register(this);
        } catch (ControlException ce) {
            // registration failure is ignored
        }
    }

    @Override
    public void handleSensorData(IData sensorData) throws ControlException {
        IDataCursor cr = sensorData.getCursor();
        if (cr.first("SENSOR_NAME")) {
            String sensorName = (String)cr.getValue();

            //only get broker sensor data
            if ("BROKER_SENSOR".equals(sensorName)) {
                if (cr.first("STATUS")) {
                    String status = (String)cr.getValue();
                    // Each listed entry is cast to ControlledBrokerTransport; a failing cast or
                    // changeState is absorbed and the loop moves on.
                    Enumeration list = list();
                    if ("CONNECTED".equals(status) || "RECONNECTED".equals(status)) {
                        boolean firstTime = true;
                        while(list.hasMoreElements()) {
                            try {
                                ControlledBrokerTransport cbt = (ControlledBrokerTransport)list.nextElement();
                                cbt.changeState();
                                // firstTime is cleared only after a successful changeState, so if
                                // the first transport throws, the exactly-once check moves to the
                                // next one. A transport that supports exactly-once while the
                                // configuration is off logs message 96; the reverse case logs
                                // message 104.
                                if (firstTime) {
                                    if ((cbt.isExactlyOnceSupported() && (Configurator.isExactlyOnceSupported() == false))) {
                                        JournalLogger.logInfo(96, 98, null);
                                    }
                                    if ((cbt.isExactlyOnceSupported() == false) && Configurator.isExactlyOnceSupported()) {
                                        JournalLogger.logInfo(104, 98, null);
                                    }
                                }
                                firstTime = false;
                            } catch(Exception e) {
                                // Absorb this exception;
                            }
                        }
                    }
                }
            }
        }
    }
}
