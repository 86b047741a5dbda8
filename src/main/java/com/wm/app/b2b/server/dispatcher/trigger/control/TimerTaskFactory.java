package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.ControlledInboundSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTask;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalTaskFactory;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

/**
 * Creates the retrieval tasks used by TriggerInputControl.  Each task
 * asks its TriggerInputControl for work and hands it to the IS level
 * inbound thread pool.
 */
public class TimerTaskFactory implements IDmRetrievalTaskFactory {

    //debug flag
    boolean _debug = false;
    /**
     * Shared by all tasks from this factory and filled in by the first task that finds a Broker
     * transport.
     */
    private BrokerTransportFactory _brokerTransportFactory;

    //IS Level InboundThreadPool
    final ControlledInboundSvcThreadPool inboundThreadPool
	= ControlledInboundSvcThreadPool.getInstance();

    public TimerTaskFactory() {
    }

    /**
     * Creates a Task for a trigger inputs controller to use.
     *
     * @param   name The name of the task.  This will be used for
     *               debugging purposes.
     * @param   tic The trigger input controller that is creating this task.
     *              This object should be used for calling the controller.
     * @return a Task that the controller can use
     */
    public IDmRetrievalTask create(String name, TriggerInputControl tic) throws CommException {
	return new TimerTaskImpl(name, tic);
    }

    class TimerTaskImpl extends TimerTask {
	String _name;
	TriggerInputControl _tic;

        /**
         * Looks up the Broker transport factory if it is not known yet.
         */
        public TimerTaskImpl(String name, TriggerInputControl tic) throws CommException {
            _name = name;
            _tic = tic;

            //find Broker transport factory for blocking through the Brokersensor
            if (_brokerTransportFactory == null) {
                // iterate over the configured dispatchermanagers and extract
                // the transport, checking if it is a Broker transport
                Enumeration e = DispatcherManager.list();
                // If several managers have a Broker transport, the last one listed wins. If none
                // has one, the field stays null and every later task searches again.
                while (e.hasMoreElements()) {
                    IDispatcherManager dm = (IDispatcherManager) e.nextElement();
                    TransportFactory tf = dm.getTransportFactory();
                    if (tf instanceof BrokerTransportFactory) {
                        _brokerTransportFactory = (BrokerTransportFactory) tf;
                    }
                }
            }
        }

        /**
         * Waits while the Broker is not connected, then asks the trigger
         * input controller for a consumer and gives it to the IS level
         * thread pool for processing.
         */
        public void run() {
            //try to block if we can't communicate with the broker
            //will use the BrokerSensor to block
            if (_brokerTransportFactory != null) {
                BrokerSensor brokerSensor = _brokerTransportFactory.getBrokerSensor();
                if (brokerSensor != null) {
                    // May block this call, and with it the single timer thread, until the Broker
                    // connection is up.
                    brokerSensor.waitIfNotConnected();
                }
            }

            // cancelled
            if (state == 1) {
                return;
            }

            IDmConsumer ic;
            try {
                // A null consumer means there is nothing to do, and nothing is handed to the pool.
                ic = _tic.prepareToExecute();

                if (ic != null) {
                    inboundThreadPool.runTarget(ic);
                }
            }
            catch (Throwable t) {
                JournalLogger.logDebug(62, 98, (String)null, t.toString());

                if(_debug)
                {
                    System.out.println( Thread.currentThread().getName() + " calling TriggerInputControl----> exception while calling createTimerTask: " + t);
                    t.printStackTrace();
                }
            }
        }

        /**
         * debug method
         */
        public String toString() {
            return _name;
        }

        /**
         * return the clientId associated with this task
         */
        public String getClientId() {
                return _tic.getClientId();
        }
    }

}
