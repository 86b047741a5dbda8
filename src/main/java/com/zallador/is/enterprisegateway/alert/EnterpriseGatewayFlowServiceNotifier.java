/*
 * Delivers alerts by calling a configured service instead of sending mail. sendNotification packs
 * the rule name and each alert's IData into one input record. invokeFlowService then passes it to
 * a ServiceInvoker that ThreadManager runs on another thread. The invoker looks up the run-as
 * user, opens a server session context for that user, invokes the service, and deletes the context
 * afterwards. It also deletes the context when a lifecycle event of type 2 arrives.
 */
package com.zallador.is.enterprisegateway.alert;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.List;

public class EnterpriseGatewayFlowServiceNotifier extends EnterpriseGatewayAlertsNotifier {

    /**
     * Returns on a null or empty list. A wrong option type, a bad input or a failure to start the
     * thread is caught and logged as critical. Failures of the service itself are logged by the
     * invoker thread instead.
     */
    @Override
    public void sendNotification(String ruleName, List<EnterpriseGatewayAlert> alertsInfo, EnterpriseGatewayAlertOption alertOption) {
        if (alertsInfo == null || alertsInfo.size() == 0) {
            return;
        }
        try { 
            EnterpriseGatewayFlowServiceAlertOption flowSvcAlertOption =  (EnterpriseGatewayFlowServiceAlertOption) alertOption;
            String flowService = flowSvcAlertOption.getFlowServiceName();
            String userName    = flowSvcAlertOption.getUser();  // user name can be null in the alert option
            IData input = createInput(ruleName, alertsInfo);
            this.invokeFlowService(flowService, userName, input);
        } catch (Exception ex) {
            JournalLogger.logCritical(501, 149, ruleName, ex.getMessage());
        }
    }

    /**
     * The input holds ruleName and alertInfo. alertInfo is an IData array with one entry per
     * alert, in list order; three alerts give a three-element array.
     */
    public IData createInput(String ruleName, List<EnterpriseGatewayAlert> alertsList) {
        IData input =IDataFactory.create();      
        ValuesEmulator.put(input, "ruleName", ruleName);
        IData [] alertsInfo = new IData[alertsList.size()];
        for (int i = 0; i< alertsList.size(); i++) {
            EnterpriseGatewayAlert mAlert = alertsList.get(i);
            alertsInfo[i] = mAlert.getIData();
        }
        ValuesEmulator.put(input, "alertInfo", alertsInfo);
        return input;
    }

    public void invokeFlowService(String flowSvc, String runAsUser, IData input) {
        ServiceInvoker svcInvoker = new ServiceInvoker(flowSvc, runAsUser, input);
        // Returns as soon as the invoker is handed to ThreadManager, without waiting for the
        // service to finish.
        ThreadManager.runTarget(svcInvoker);
    }

    /**
     * Runnable that invokes one service on behalf of one user. It is registered as a lifecycle
     * listener while it runs.
     */
    private final class ServiceInvoker implements Runnable, LifecycleListener {

        private String  serviceName;
        private String  runAsUser;
        private IData   inputs;
        /**
         * Created in run and read both by run's finally block and by cleanup when a lifecycle
         * event arrives.
         */
        private Session session;

        public ServiceInvoker(String serviceName, String runasUser, IData inputs) {
            this.serviceName = serviceName;
            this.runAsUser = runasUser;
            this.inputs = inputs;
        }

        public void run() {
            
            String currentThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName(currentThreadName + " - Enterprise Gateway Alert Notifier ");
            
            LifecycleManager.registerLifecycleListener(this);
            
            // runAsUser may be null, because the alert option allows no user. The looked-up user
            // is passed on whether or not it was found.
            User user = UserManager.getUser(runAsUser);
            session = StateManager.createContext(2147483647L, "system", user);            
            NSName svcName = NSName.create(serviceName);
            InvokeState.setCurrentUser(user);
            InvokeState.setCurrentSession(session);
            // Attaches the user to the session only when createContext returned a session with no
            // user set.
            if (session != null) {
                User sessionUser = session.getUser();
                if (sessionUser == null) {
                    session.setUser(user);
                }
            }
            try {
                InvokeManager invokeManager = InvokeManager.getDefault();
                invokeManager.invoke(svcName, inputs, false);
            } catch (Exception e) {
                JournalLogger.logCritical(502, 149, serviceName, e.getMessage());
                // The finally block still runs after this return, so the context and the listener
                // are cleaned up on failure too.
                return;
            } finally {
                
                // If the lifecycle handler reports a killed state, the context, the listener and
                // the thread name are all left as they are.
                boolean runCompleted = !LifecycleManager.getLifecycleHandler().isKilled();

                if (runCompleted) {
                    if (session != null) {
                        StateManager.deleteContext(session.getSessionID());
                    }

                    LifecycleManager.unregisterLifecycleListener(this);
                    Thread.currentThread().setName(currentThreadName); 
                }
            }
        }

        public void update(LifecycleEvent e) {
            
            if (e.getEventType() == 1) {
                JournalLogger.logDebugPlus(5, 142);
                JournalLogger.logDebugPlus(0, 142);

            } else if (e.getEventType() == 2) {
                JournalLogger.logDebugPlus(6, 142);
                JournalLogger.logDebugPlus(11, 142);
                // Only event type 2 deletes the session context; the other types are just logged.
                cleanup();

            } else if (e.getEventType() == 3) {
                JournalLogger.logDebugPlus(17, 142);
                JournalLogger.logDebugPlus(0, 142);

            }    
        }

        /**
         * Deletes the session context, if one was created.
         */
        private void cleanup() {
            if (session != null) {
                StateManager.deleteContext(session.getSessionID());
            }
        }
    }
}
