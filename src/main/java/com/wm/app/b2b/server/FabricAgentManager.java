/*
 * Starts the Fabric agent from fabric-agent.xml in the server config directory, then registers one
 * JAX-RPC handler that processes WS-Security headers for outbound web service calls. The handler
 * is registered only after the agent has loaded and started without throwing.
 */
package com.wm.app.b2b.server;

import com.webmethods.fabric.agent.FabricAgent;
import com.webmethods.fabric.agent.handler.jaxrpc.JAXRPCFabricHandler;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.jaxrpc.JAXRPCException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * Utility class to manage the Fabric Agent
 *
 *
 */
public class FabricAgentManager { 

    static final String WSS_1_0_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"; //$NON-NLS-1$
    static final String WSS_1_1_NS = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd"; //$NON-NLS-1$
    static final String HEADER = "Security"; //$NON-NLS-1$
    static final QName WS_SECURITY_POLICY_TYPE_QNAME = new QName("http://www.webmethods.com/2007/01/policy/security", "SecurityPolicy"); //$NON-NLS-1$ //$NON-NLS-2$
    
    static final String FABRIC_AGENT_REGISTRY_FILE = "fabric-agent.xml"; //$NON-NLS-1$
    
    /**
     * Initialize the Fabric agent and register some default handlers
     * @throws JAXRPCException
     */
    public static final void init() throws JAXRPCException {
        String configRoot = Server.getConfDir().getAbsolutePath();
        // Published as a system property before the agent loads; agentXML below is built from the
        // same path, e.g. <conf>/fabric-agent.xml.
        System.setProperty("com.webmethods.sc.config.configRoot",configRoot); //$NON-NLS-1$
        String agentXML = configRoot + File.separatorChar + FABRIC_AGENT_REGISTRY_FILE;
        
        ClassLoader loader = null;
        try 
        {            
            loader = Thread.currentThread().getContextClassLoader();
            // The agent loads and starts with the server class loader as the context loader. The
            // caller's loader, possibly null, is restored in the finally block even if load or
            // start throws.
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
            
            FabricAgent.getInstance().load(null, agentXML);
            FabricAgent.getInstance().start();
        } finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
        
        // Not reached if load or start throws, so a failed agent start leaves no handler
        // registered.
        registerJAXRPCFabricHandler();
    }

    /**
     * Configure the Fabric Agent for JAX-RPC based outbound webservice calls.
     * 
     * @throws JAXRPCException
     */
    private static final void registerJAXRPCFabricHandler() throws JAXRPCException {
       
        JAXRPCFabricHandler handler = new JAXRPCFabricHandler(); 
        HandlerInfo handlerInfo = new HandlerInfo();
        handlerInfo.setHandlerClass(handler.getClass());

        // Matches the Security header in both the WSS 1.0 and WSS 1.1 namespaces.
        QName[] headerNames = new QName[]{ new QName(WSS_1_0_NS, HEADER), new QName(WSS_1_1_NS, HEADER)};
        handlerInfo.setHeaders(headerNames);

        Map<String,String> config = new HashMap<String,String>();
        config.put("facilityType", "WSSecurityFacility");  //$NON-NLS-1$//$NON-NLS-2$
        config.put("policyType", WS_SECURITY_POLICY_TYPE_QNAME.toString()); //$NON-NLS-1$
        handlerInfo.setHandlerConfig(config);

        JAXHandlerRegistry registry = JAXHandlerRegistry.current();
        // The same handler and info are registered under one name twice, once with each boolean
        // value.
        registry.register("WS Security Handler", handler, handlerInfo, true); //$NON-NLS-1$
        registry.register("WS Security Handler", handler, handlerInfo, false); //$NON-NLS-1$
    }
}
