/*
 * Pushes reliable-messaging settings into Sandesha2 inside Axis2. Global settings from
 * ReliableMessagingConfigManager are applied to both the server and client configuration contexts,
 * swapping the storage manager when the configured storage type no longer matches the
 * implementation in use and republishing the housekeeping interval. Per-endpoint settings are
 * applied to each port binding of a dynamic service as a new bean chained to the binding's
 * existing one. The class also recognises WS-RM protocol messages and shuts down the storage
 * managers of both contexts.
 */
package com.wm.app.b2b.server.wss.rm;

import com.zallador.wsstack.deployer.api.IDynamicBinding;
import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.impl.DynamicBinding;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.wss.rm.storage.StorageManagerFactory;
import com.wm.app.b2b.server.wss.rm.storage.db.PersistentStorageManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.JournalLogger;

import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.policy.SandeshaPolicyBean;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;
import org.apache.sandesha2.util.SandeshaUtil;

/**
 * This class is used to update properties in Sandesha.
 */
public class ISReliableMessagingHelper {

    /**
     * Used to store the SandeshaHouseKeepingInterval parameter in global Axis
     * configuration.
     */
    public static final String SANDESHA_HOUSEKEEPING_INTERVAL_PARAMETER = "sandeshaHouseKeepingInterval";
    
    /**
     * This is used to store the singleton Storage Manager instance in the Configuration Context.
     */
    public static final String STORAGE_MANAGER_INSTANCE = "storageManagerInstance";
    

    /**
     * Used to update reliable messaging configuration for client and global
     * server.
     * 
     */
    public static void updateReliableMessagingConfiguration() {
        // Server and client each have their own Axis context, so both must receive the same
        // settings.
        ConfigurationContext serverConfigContext = Server.getAxisConfigContext();
        ConfigurationContext clientSideAxisConfigContext = Server.getClientAxisConfigContext();

        ReliableMessagingConfigManager configManager = ReliableMessagingConfigManager.getInstance();

        // get reliable messaging configuration and update the sandesha
        // configuration.
        ReliableMessagingConfiguration rmConfig = configManager.getReliableMessagingConfiguration();

        // The flag is passed on to StorageManagerFactory when a new storage manager is needed for
        // this context.
        updateSandeshaConfiguration(serverConfigContext, rmConfig, true);

        updateSandeshaConfiguration(clientSideAxisConfigContext, rmConfig, false);

    }

    /**
     * Used to update the Sandesha configuration within axis.
     * 
     * @param configContext
     *            ConfigurationContext
     * @param rmConfig
     *            ReliableMessagingConfiguration
     * @param isServerSide
     *            boolean
     */
    private static void updateSandeshaConfiguration(ConfigurationContext configContext, ReliableMessagingConfiguration rmConfig, boolean isServerSide) {
        AxisConfiguration axisConfiguration = configContext.getAxisConfiguration();
        try {
            if (axisConfiguration != null) {
                // If this parameter is absent, the exception from getValue is caught below and
                // logged, leaving this context unchanged.
                Parameter sandeshaPropBeanParameter = axisConfiguration.getParameter("Sandesha2PropertyBean");
                SandeshaPolicyBean sandeshaPolicyBean = (SandeshaPolicyBean) sandeshaPropBeanParameter.getValue();
                // Always true here, so the global-only fields (inactivity and removal timeouts,
                // in-order delivery) are set along with the shared ones.
                updateSandeshaPolicyBean(sandeshaPolicyBean, rmConfig, true);

                // The storage manager currently in use decides whether a swap is needed below.
                StorageManager currentStorageManager = SandeshaUtil.getSandeshaStorageManager(configContext, axisConfiguration);

                // A swap happens only on a mismatch: for example DATABASE configured while an
                // InMemoryStorageManager is running shuts the old one down and stores a
                // factory-built replacement under STORAGE_MANAGER_INSTANCE; if a
                // PersistentStorageManager is already in use, nothing changes. Other storage types
                // match neither branch.
                if (rmConfig.getStorageType() == ReliableMessagingConfiguration.STORAGE_TYPE.DATABASE && !(currentStorageManager instanceof PersistentStorageManager)) {
                    // The old manager is shut down before its replacement is created.
                    currentStorageManager.shutdown();
                    //set current storage manager instance to configuration context.
                    configContext.setProperty(STORAGE_MANAGER_INSTANCE, StorageManagerFactory.getInstance(rmConfig.getStorageType(), configContext, isServerSide));
                } else if (rmConfig.getStorageType() == ReliableMessagingConfiguration.STORAGE_TYPE.NONPERSISTENT && !(currentStorageManager instanceof InMemoryStorageManager)) {
                    currentStorageManager.shutdown();
                    configContext.setProperty(STORAGE_MANAGER_INSTANCE, StorageManagerFactory.getInstance(rmConfig.getStorageType(), configContext, isServerSide));
                }
                // The configured value is multiplied by 1000 and stored as text, so 60 becomes
                // "60000".
                axisConfiguration.addParameter(new Parameter(SANDESHA_HOUSEKEEPING_INTERVAL_PARAMETER, String.valueOf(rmConfig.getHouseKeepingInterval() * 1000)));
            }
        } catch (Exception e) {
            // Failures are caught per context, so a failure on the server context does not stop
            // the client context from being updated.
            JournalLogger.logError(9998, 88, e);
        }
    }

    /**
     * Check if it is a Reliable Messaging operation.
     * 
     * @param messageContext
     *            MessageContext
     * @return boolean
     */
    public static boolean isReliableMessagingOpertaion(MessageContext messageContext) {
        String action = messageContext.getSoapAction();

        // Requires the sandesha2 module to be engaged on the message and a SOAP action in the
        // WS-RM 2007/02 namespace; a null action yields false.
        return messageContext.isEngaged("sandesha2") && (action != null)
                && (action.startsWith("http://docs.oasis-open.org/ws-rx/wsrm/200702"));
    }

    /**
     * Update Reliable messaging property bean with policy configuration.
     * 
     * @param wsd
     *            NSWSDescriptor
     * @param service
     *            IDynamicService
     */
    public static void updateRMProperties(NSWSDescriptor wsd, IDynamicService service) {
        // Services without the sandesha2 module engaged need no per-binding settings.
        if ((wsd == null) || (service == null) || !service.isEngaged("sandesha2")) {
            return;
        }

        // fetch the dynamic ports and set the reliable messaging policy configuration
        // to it.
        List<IDynamicPort> ports = service.getPorts();
        if ((ports == null) || ports.isEmpty()) {
            return;
        }

        for (IDynamicPort onePort : ports) {
            IDynamicBinding binding = onePort.getBinding();
            // The descriptor's binder is matched by port name; ports lacking either a binding or a
            // binder are skipped.
            WSBinder binderByPort = wsd.getBinderByPort(onePort.getName());
            if (binding == null || binderByPort == null) {
                continue;
            }

            String portAlias = binderByPort.getPortAlias();
            WSEndpoint endPointAlias = null;
            try {
                // Outbound descriptors look up a consumer endpoint alias and inbound ones a
                // provider alias. The transport type is upper-cased to match the enum constants,
                // so "http" becomes HTTP; an unknown name makes valueOf throw, which is logged and
                // leaves the port without settings.
                if (!wsd.isInbound()) {
                    endPointAlias = WSEndpointManagerFacade.getConsumerEndpoint(portAlias, WSEndpoint.TransportInfo.TransportType.valueOf(binderByPort.getTransportType().toUpperCase()));
                } else {
                    endPointAlias = WSEndpointManagerFacade.getProviderEndpoint(portAlias, WSEndpoint.TransportInfo.TransportType.valueOf(binderByPort.getTransportType().toUpperCase()));
                }
            } catch (Exception e) {
                JournalLogger.logError(9998, 88, e);
            }

            if (endPointAlias != null) {
                ReliableMessagingConfiguration rmConfig = endPointAlias.getReliableMessagingConfiguration();
                // Only endpoints with reliable messaging enabled get a policy bean.
                if (rmConfig != null && rmConfig.isEnabled()) {
                    SandeshaPolicyBean sandeshaPolicyBean = new SandeshaPolicyBean();
                    // With isGlobal false only the retransmission, acknowledgement, backoff,
                    // retransmission count and MakeConnection values are set on the new bean.
                    updateSandeshaPolicyBean(sandeshaPolicyBean, rmConfig, false);
                    // Relies on each port binding being a DynamicBinding, since the cast is not
                    // guarded.
                    setPolicyBean(((DynamicBinding) binding).getAxisBinding(), sandeshaPolicyBean);
                }
            }
        }
    }

    /**
     * Update the sandesha policy bean.
     * 
     * @param sandeshaPolicyBean
     *            SandeshaPolicyBean
     * @param rmConfig
     *            ReliableMessagingConfiguration
     * @param isGlobal
     *            boolean
     */
    private static void updateSandeshaPolicyBean(SandeshaPolicyBean sandeshaPolicyBean, ReliableMessagingConfiguration rmConfig, boolean isGlobal) {
        if (isGlobal) {
            sandeshaPolicyBean.setInactivityTimeoutMeasure(rmConfig.getInactivityTimeoutMeasure());
            sandeshaPolicyBean.setInactiveTimeoutValue(rmConfig.getInactivityTimeout());
            // Timeouts are set both as separate value and measure and as a combined interval.
            sandeshaPolicyBean.setInactiveTimeoutInterval(rmConfig.getInactivityTimeout(), rmConfig.getInactivityTimeoutMeasure());
            sandeshaPolicyBean.setSequenceRemovalTimeoutInterval(rmConfig.getSequenceRemovalTimeout(), rmConfig.getSequenceRemovalTimeoutMeasure());
            sandeshaPolicyBean.setSequenceRemovalTimeoutMeasure(rmConfig.getSequenceRemovalTimeoutMeasure());
            sandeshaPolicyBean.setInOrder(rmConfig.getInvokeInOrder());
        }

        // Applied to both global and per-binding configurations.
        sandeshaPolicyBean.setRetransmissionInterval(rmConfig.getRetransmissionInterval());
        sandeshaPolicyBean.setAcknowledgementInterval(rmConfig.getAcknowledgementInterval());
        sandeshaPolicyBean.setExponentialBackoff(rmConfig.getExponentialBackoff());
        sandeshaPolicyBean.setMaximumRetransmissionCount(rmConfig.getMaximumRetransmissionCount());
        // MakeConnection is turned off for both global and per-binding beans.
        sandeshaPolicyBean.setEnableMakeConnection(false);
    }

    /**
     * Add or update the sandesha policy bean for the given Axis Binding.
     * 
     * @param axisBinding
     *            AxisBinding
     * @param policyBean
     *            SandeshaPolicyBean
     */
    private static void setPolicyBean(AxisBinding axisBinding, SandeshaPolicyBean policyBean) {
        try {
            // An existing bean on the binding becomes the parent of the new one, which is then
            // added under the same parameter name.
            Parameter currentParam = axisBinding.getParameter("Sandesha2PropertyBean");
            SandeshaPolicyBean parent = null;
            if (currentParam != null) {
                parent = (SandeshaPolicyBean) currentParam.getValue();
                policyBean.setParent(parent);
            }
            Parameter parameter = new Parameter();
            parameter.setName("Sandesha2PropertyBean");
            parameter.setValue(policyBean);

            axisBinding.addParameter(parameter);
        } catch (AxisFault e) {
            JournalLogger.logError(9998, 88, e);
        }
    }
    
    /**
     * Shutdown all the existing storage manager instances.
     * 
     * @throws SandeshaException
     */
    public static void shutdownStorageManagers() throws SandeshaException {
        ConfigurationContext serverConfigContext = Server.getAxisConfigContext();
        ConfigurationContext clientSideAxisConfigContext = Server.getClientAxisConfigContext();
        
        // No exception is caught here, so if the server-side shutdown throws, the client-side
        // shutdown is not reached.
        shutdownStorageManager(serverConfigContext);
        shutdownStorageManager(clientSideAxisConfigContext);
    }

    /**
     * Shutdown the storage manager instance from the given configuration context.
     * 
     * @param configContext
     * @throws SandeshaException
     */
    private static void shutdownStorageManager(ConfigurationContext configContext) throws SandeshaException {
        AxisConfiguration axisConfiguration = configContext.getAxisConfiguration();
        // Shuts down whichever storage manager Sandesha currently resolves for this context.
        StorageManager currentStorageManager = SandeshaUtil.getSandeshaStorageManager(configContext, axisConfiguration);
        currentStorageManager.shutdown();
    }
}
