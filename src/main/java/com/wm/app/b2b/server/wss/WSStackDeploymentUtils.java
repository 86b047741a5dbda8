package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.MEPType;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.util.JournalLogger;
import com.zallador.wsstack.deployer.impl.policy.PolicyManager;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;

import java.io.StringReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingMessage;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisOperationFactory;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.WSDL2Constants;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

/**
 * Deployment of web service descriptors to the Axis2 engine of the web service stack. Each
 * descriptor becomes an Axis service named after the descriptor (its NCName form, as the
 * dispatchers look it up), with one endpoint per binder (named after the binder's port), a
 * binding holding the binder's operations, and IS's message receiver on every operation; the
 * descriptor's WSDL, when kept, is attached for "?wsdl" requests.
 */
public class WSStackDeploymentUtils {

    /** Parameter of a deployed service naming its descriptor. */
    public static final String WSD_NAME_PARAMETER = "$IS.WSD.NAME";
    static final String ADDRESSING_MODULE = "addressing";

    private WSStackDeploymentUtils() {
    }

    private static AxisConfiguration axisConfiguration() {
        ConfigurationContext cc = Server.getAxisConfigContext();
        return cc == null ? null : cc.getAxisConfiguration();
    }

    /**
     * Whether a descriptor is served by the web service stack: descriptors made with release
     * 7.1 or later are, older (6.5-style) ones stay with the 7.1x handler.
     */
    public static boolean shouldRegisterWithAxis(NSWSDescriptor wsd) {
        // A null descriptor is never served.
        return wsd != null && wsd.isVersionSameOrAbove(NSWSDescriptor.Version._7_1);
    }

    /** The Axis service name of a descriptor. */
    public static String getAxisServiceName(NSWSDescriptor wsd) {
        // Deployment, undeployment and lookup must all derive the name this way, or they miss each
        // other.
        return WSDServiceName.toNCName(wsd.getNSName().getFullName());
    }

    /**
     * Deploys the descriptor (replacing an earlier deployment of it). Nothing happens when the
     * stack is not running or the descriptor is not served by it.
     */
    public static void deployWSDToAxis(NSWSDescriptor wsd) throws ServiceException {
        if (!shouldRegisterWithAxis(wsd))
            return;
        AxisConfiguration config = axisConfiguration();
        if (config == null)
            return;
        String name = getAxisServiceName(wsd);
        try {
            // Any service already deployed under this name is removed first, so redeploying
            // replaces it rather than adding a second one with the same name.
            if (config.getServiceForActivation(name) != null)
                config.removeService(name);
            AxisService service = buildService(wsd, name);
            config.addService(service);
            engageModules(wsd, service, config);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }

    /** Removes the descriptor's service from the engine; nothing happens when not deployed. */
    public static void undeployWSDFromAxis(NSWSDescriptor wsd) throws ServiceException {
        if (wsd == null)
            return;
        AxisConfiguration config = axisConfiguration();
        if (config == null)
            return;
        String name = getAxisServiceName(wsd);
        try {
            if (config.getServiceForActivation(name) != null)
                config.removeService(name);
        } catch (AxisFault e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Brings the addressing module of the descriptor's deployed service in line with the
     * descriptor: engaged when addressing is enabled for it, disengaged otherwise.
     */
    public static void setAddressingProperties(NSWSDescriptor wsd) {
        if (wsd == null || wsd.getNSName() == null)
            return;
        AxisConfiguration config = axisConfiguration();
        if (config == null)
            return;
        try {
            AxisService service = config.getServiceForActivation(getAxisServiceName(wsd));
            // Nothing changes when the service is not deployed or the engine has no addressing
            // module.
            if (service == null || config.getModule(ADDRESSING_MODULE) == null)
                return;
            boolean engaged = service.isEngaged(ADDRESSING_MODULE);
            if (wsd.isAddressingEngaged() && !engaged)
                service.engageModule(config.getModule(ADDRESSING_MODULE));
            else if (!wsd.isAddressingEngaged() && engaged)
                service.disengageModule(config.getModule(ADDRESSING_MODULE));
        } catch (AxisFault e) {
            // A failure is only logged, so the caller carries on.
            JournalLogger.logError(9998, 141, e.getMessage());
        }
    }

    /**
     * Engages on the service what the descriptor asks for: addressing when it is enabled, and its
     * policies with their modules. The service is the provider's deployed service or a consumer's
     * client-side service.
     */
    static void engageModules(NSWSDescriptor wsd, AxisService service, AxisConfiguration config) throws AxisFault, ServiceException {
        if (wsd.isAddressingEngaged())
            service.engageModule(config.getModule(ADDRESSING_MODULE));
        applyPolicies(wsd, service, config);
    }

    /**
     * Attaches the descriptor's policies, from the policy repository, to its service under their
     * ids and engages on the service the modules that support their assertions (Rampart for
     * WS-Security policy, Sandesha2 for reliable messaging, addressing).
     */
    private static void applyPolicies(NSWSDescriptor wsd, AxisService service, AxisConfiguration config) throws AxisFault, ServiceException {
        String[] ids = wsd.getPolicyIds();
        if (ids == null || ids.length == 0)
            return;
        PolicyManager manager = PolicyManagerFactory.newInstance().getPolicyManager();
        for (String id : ids) {
            Policy policy = manager.getPolicy(id);
            // If any policy id has no entry in the repository, the deployment ends with a
            // ServiceException.
            if (policy == null)
                throw new ServiceException("The policy repository has no policy " + id + " of web service descriptor "
                        + wsd.getNSName().getFullName());
            service.getPolicySubject().attachPolicyComponent(id, policy);
            // Modules are gathered from the assertions of every alternative, so a module is
            // engaged when any alternative needs it.
            for (Iterator<List<Assertion>> alternatives = policy.getAlternatives(); alternatives.hasNext();) {
                for (Assertion assertion : alternatives.next()) {
                    List<AxisModule> modules = config.getModulesForPolicyNamesapce(assertion.getName().getNamespaceURI());
                    // A null list means no module handles that namespace. A module that is already
                    // engaged is not engaged again.
                    for (int i = 0; modules != null && i < modules.size(); i++)
                        if (!service.isEngaged(modules.get(i)))
                            service.engageModule(modules.get(i));
                }
            }
        }
    }

    private static AxisService buildService(NSWSDescriptor wsd, String name) throws AxisFault {
        AxisService service = new AxisService(name);
        // A missing target namespace becomes empty. It qualifies the names of every operation and
        // binding.
        String tns = wsd.getTargetNamespace() == null ? "" : wsd.getTargetNamespace();
        service.setTargetNamespace(tns);
        service.addParameter(new Parameter(WSD_NAME_PARAMETER, wsd.getNSName().getFullName()));
        ISDynamicMessageReceiver receiver = new ISDynamicMessageReceiver();

        // The kept WSDL definition is attached together with "useOriginalwsdl", so "?wsdl"
        // requests are answered with this WSDL. Without a kept definition, neither parameter is
        // set.
        Definition def = wsd.getCachedDefinition(false);
        if (def != null) {
            service.addParameter(new Parameter(WSDLConstants.WSDL_4_J_DEFINITION, def));
            service.addParameter(new Parameter("useOriginalwsdl", "true"));
        }

        WSBinder[] binders = wsd.getBinders();
        boolean first = true;
        for (int b = 0; binders != null && b < binders.length; b++) {
            WSBinder binder = binders[b];
            // The port name falls back to the binder name, and the binding name falls back to the
            // port name.
            String portName = binder.getPortName() != null ? binder.getPortName() : binder.getBinderName();
            AxisBinding binding = new AxisBinding();
            binding.setName(new QName(tns, binder.getBindingName() != null ? binder.getBindingName() : portName));
            binding.setType(WSDL2Constants.URI_WSDL2_SOAP);
            binding.setProperty(WSDL2Constants.ATTR_WSOAP_VERSION,
                    isSoap12(binder) ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/");

            WSOperation[] ops = binder.getOperations();
            for (int o = 0; ops != null && o < ops.length; o++) {
                WSOperation op = ops[o];
                QName opName = new QName(tns, op.getOperationName());
                // Operations with the same name in several binders share one Axis operation. The
                // first binder's exchange pattern and receiver are the ones kept.
                AxisOperation axisOp = service.getOperation(opName);
                if (axisOp == null) {
                    // An operation without an exchange pattern is deployed as in-out.
                    MEPType mep = op.getMEPType() == null ? MEPType.MEP_URI_IN_OUT : op.getMEPType();
                    axisOp = AxisOperationFactory.getOperationDescription(mep.getURI());
                    axisOp.setName(opName);
                    axisOp.setMessageReceiver(receiver);
                    service.addOperation(axisOp);
                }
                String action = op.getSoapAction();
                // Only a non-empty action is mapped for dispatch by SOAP action. The binding
                // property is still set for an empty action.
                if (action != null && action.length() > 0)
                    service.mapActionToOperation(action, axisOp);
                AxisBindingOperation bo = new AxisBindingOperation();
                bo.setName(opName);
                bo.setAxisOperation(axisOp);
                if (action != null)
                    bo.setProperty(WSDL2Constants.ATTR_WSOAP_ACTION, action);
                // a binding message for each message of the operation, where modules apply policy
                for (String label : new String[] { WSDLConstants.MESSAGE_LABEL_IN_VALUE, WSDLConstants.MESSAGE_LABEL_OUT_VALUE }) {
                    AxisMessage message = axisOp.getMessage(label);
                    if (message == null)
                        continue;
                    AxisBindingMessage bm = new AxisBindingMessage();
                    bm.setName(message.getName());
                    bm.setDirection(message.getDirection());
                    bm.setAxisMessage(message);
                    bm.setParent(bo);
                    bo.addChild(label, bm);
                }
                bo.setParent(binding);
                binding.addChild(opName, bo);
            }

            AxisEndpoint endpoint = new AxisEndpoint();
            endpoint.setName(portName);
            endpoint.setBinding(binding);
            endpoint.setParent(service);
            if (binder.getPortAddress() != null)
                endpoint.setEndpointURL(binder.getPortAddress());
            service.addEndpoint(portName, endpoint);
            // The port of the first binder becomes the service's default endpoint.
            if (first) {
                service.setEndpointName(portName);
                first = false;
            }
        }
        return service;
    }

    private static boolean isSoap12(WSBinder binder) {
        String p = binder.getSOAPProtocol();
        // Any protocol text containing "1.2", such as "SOAP 1.2 Protocol", counts as SOAP 1.2.
        // Null or anything else counts as 1.1.
        return p != null && p.indexOf("1.2") >= 0;
    }

    /**
     * Resolves the schemas a WSDL imports or includes from the sources kept with a web service
     * descriptor, so nothing is fetched again; locations not kept are opened by their URI.
     */
    public static class ISSchemaResolver implements URIResolver {

        private final WSDLSource[] sources;

        public ISSchemaResolver(WSDLSource[] sources) {
            // Null sources become an empty array, so every lookup simply misses.
            this.sources = sources == null ? new WSDLSource[0] : sources;
        }

        public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
            if (schemaLocation == null)
                return null;
            String resolved = schemaLocation;
            try {
                if (baseUri != null && baseUri.length() > 0)
                    resolved = new URI(baseUri).resolve(schemaLocation).toString();
            } catch (Exception e) {
                resolved = schemaLocation;
            }
            // The resolved location is tried first, then the location as written, because a source
            // may be kept under either form. Both must match a source's location exactly.
            InputSource s = sourceFor(resolved);
            if (s == null)
                s = sourceFor(schemaLocation);
            // A location that matches no kept source is opened by its URI.
            if (s == null) {
                s = new InputSource(resolved);
                s.setSystemId(resolved);
            }
            return s;
        }

        private InputSource sourceFor(String location) {
            for (int i = 0; i < sources.length; i++) {
                if (sources[i] != null && location.equals(sources[i].getLocation())) {
                    InputSource s = new InputSource(new StringReader(sources[i].getContent()));
                    s.setSystemId(location);
                    return s;
                }
            }
            return null;
        }
    }
}
