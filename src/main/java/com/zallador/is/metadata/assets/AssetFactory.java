/*
 * Maps server namespace nodes and packages to Asset subclasses for extraction. create is the entry
 * point. It first consults canCreateAsset, then turns a null node into a server or package asset.
 * Services and web service descriptors are routed by runtime class, and other nodes by their node
 * type string, falling back to NSNodeAsset. Services are split further by service type and
 * subtype, triggers by class, interfaces by configuration and descriptors by direction. Several
 * branches return null, so callers must handle a missing asset.
 */
package com.zallador.is.metadata.assets;

import com.zallador.is.log.Log;
import com.zallador.is.metadata.assets.ns.AdapterConnectionAsset;
import com.zallador.is.metadata.assets.ns.AdapterListenerAsset;
import com.zallador.is.metadata.assets.ns.AdapterNotificationAsset;
import com.zallador.is.metadata.assets.ns.AdapterServiceAsset;
import com.zallador.is.metadata.assets.ns.BaseServiceAsset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.DotNetServiceAsset;
import com.zallador.is.metadata.assets.ns.FlatFileDictionaryAsset;
import com.zallador.is.metadata.assets.ns.FlatFileSchemaAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.InterfaceAsset;
import com.zallador.is.metadata.assets.ns.JMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.NSTriggerAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RESTResourceAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TriggerAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.APLog;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;

public class AssetFactory
{

    public Asset createFlowServiceAsset(FlowSvcImpl svc,
                                        Package pkg)
        throws APException
    {
        Asset asset;
        // Only two flow subtypes are singled out: "webservice" becomes a web service connector
        // asset, and "webtap" yields null after a debug log; every other subtype becomes a plain
        // flow service asset.
        NSServiceType svcType = svc.getServiceType();
        String svcSubType = svcType.getSubtype();
        if (svcSubType.equals("webservice")) {
            asset = new WSConnectorServiceAsset(svc, pkg);
        } else if (svcSubType.equals("webtap")) {
            asset = null;
            APLog.debug("webtap is not yet handled");
        } else {
            asset = new FlowServiceAsset(svc, pkg);
        }
        return asset;
    }

    public Asset createJavaServiceAsset(JavaService svc,
                                        Package pkg)
        throws APException
    {
        Asset jAsset;
        NSServiceType svcType = svc.getServiceType();
        String svcSubType = svcType.getSubtype();
        // Only the "c" subtype gets a C service asset; anything else, including no subtype, is Java
        if ((svcSubType == null) ||
            (!svcSubType.equals("c"))) {
            jAsset = new JavaServiceAsset(svc, pkg);
        } else {
            jAsset = new CServiceAsset(svc, pkg);
        }
        return jAsset;
    }

    public Asset createServiceAsset(NSService svc,
                                    Package pkg)
        throws APException
    {
        Asset asset = null;
        NSServiceType svcType = svc.getServiceType();
        // The string value is needed because the later checks compare exact type strings, some
        // both with and without a "/unknown" suffix, after the Java, flow and spec predicates have
        // been tried.
        String svcTypeStr = svcType.getValue();

        // Branches are tried in order and the first match wins; each cast requires the service
        // object to be of the matching class, otherwise a ClassCastException is thrown.
        if (svcType.isJavaService())
            asset = createJavaServiceAsset((JavaService)svc, pkg);
        else if (svcType.isFlowService())
            asset = createFlowServiceAsset((FlowSvcImpl)svc, pkg);
        else if (svcType.isSpecService())
            asset = new SpecServiceAsset((SpecService)svc, pkg);

        else if ("dotnet/unknown".equals(svcTypeStr))
            asset = new DotNetServiceAsset((BaseService)svc, pkg);

        else if ("AdapterService/unknown".equals(svcTypeStr) || "AdapterService".equals(svcTypeStr))
            asset = new AdapterServiceAsset((BaseService)svc, pkg);
        else if ("xsltservice".equals(svcTypeStr) || "xsltservice/unknown".equals(svcTypeStr))
            asset = new XSLTServiceAsset((BaseService)svc, pkg);

        else if ("rule/blaze".equals(svcTypeStr))
            asset = new BlazeRuleServiceAsset((FlowSvcImpl)svc, pkg);

        // Mainframe services are not handled yet; no asset is created for them
        else if ("mainframetran".equals(svcTypeStr) || "mainframetran/unknown".equals(svcTypeStr))
            APLog.trace("mainframe trans is not yet handled");
        else if ("mainframegroup/unknown".equals(svcTypeStr))
            APLog.trace("mainframe group is not yet handled");

        else
            if (svc instanceof BaseService) { // unspecified service handled by BaseServiceAsset
                Log.info(APMessageBundle.DEFAULTING_TO_BASE_SERVICE, new Object[0]);
                asset = new BaseServiceAsset((BaseService)svc, pkg);
            } else { // Not handled by other methods here so going to get a basic NSServiceAsset
                Log.info(APMessageBundle.DEFAULTING_TO_NS_SERVICE, new Object[0]);
                asset = new NSServiceAsset(svc, pkg);
            }

        // Null here means a mainframe transaction or group type, or a flow service of the "webtap"
        // subtype.
        return asset;
    }

    public Asset createTriggerAsset(NSTrigger trigger,
                                    Package pkg)
        throws APException
    {
        // JMSTrigger is tested before Trigger, so a node that is an instance of both gets the
        // JMS-specific asset; triggers of neither class fall back to NSTriggerAsset.
        if (trigger instanceof JMSTrigger)
            return new JMSTriggerAsset((JMSTrigger)trigger, pkg);
        else if (trigger instanceof Trigger)
            return new TriggerAsset((Trigger)trigger, pkg);
        else
            return new NSTriggerAsset(trigger, pkg);
    }

    /**
     * Determine whether or not an Asset should be created for a particular node.
     */
    public boolean canCreateAsset(NSNode node, Package pkg)
    {
        // Accepts every node and package, including a null node; a subclass can override it so
        // that create returns null for nodes it wants to skip.
        return true;
    }

    private Asset createWSDAsset(NSWSDescriptor wsd,
                                 Package pkg)
    {
        // Inbound descriptors become provider assets, outbound ones consumer assets.
        boolean isProvider = wsd.isInbound();
        return isProvider ? new WSDProviderAsset(wsd, pkg) : new WSDConsumerAsset(wsd, pkg);
    }

    private Asset createInterfaceAsset(Interface iface,
                                       Package pkg)
    {
        if (APConfiguration.isCSAFEnabled()) {
            // CentraSite Advanced Functionality is enabled, so we can use
            // the specialized RESTResourceAsset.
            boolean isRest = RESTResourceAsset.hasRESTMethod(iface, pkg);
            // The REST check runs only when the feature is enabled. An interface with a REST
            // method becomes a REST resource asset, and one without stays an InterfaceAsset.
            return isRest ? new RESTResourceAsset(iface, pkg) : new InterfaceAsset(iface, pkg);
        } else {
            // No CentraSite Advanced Functionality, so always use a plain
            // InterfaceAsset.
            return new InterfaceAsset(iface, pkg);
        }
    }

    /**
     * Create an Asset for a node within package.
     */
    public Asset create(NSNode node, Package pkg)
        throws APException
    {
        // Some node types may ignore certain package or asset types
        if (!canCreateAsset(node, pkg)) {
            // Skipped nodes yield null, as do unhandled service types.
            return null;
        }
        if (node == null) {
            // A null node stands for a container: with no package it is the server itself,
            // otherwise the package. For example, create(null, pkg) gives PackageAsset(pkg), and
            // create(null, null) gives ServerAsset.
            return (pkg == null) ? new ServerAsset() : new PackageAsset(pkg);
        }
        NSType type = node.getNodeTypeObj();
        String typeStr = type.getValue();
        // Services and descriptors are matched by class first. The remaining nodes are matched by
        // exact node type string, so a node whose string matches none of them becomes a generic
        // NSNodeAsset.
        if (node instanceof NSService) {
            return createServiceAsset((NSService)node, pkg);
        } else if (node instanceof NSWSDescriptor) {
            return createWSDAsset((NSWSDescriptor)node, pkg);
        } else if ("schema".equals(typeStr)) {
            return new NSSchemaAsset((NSSchema)node, pkg);
        } else if ("interface".equals(typeStr)) {
            return createInterfaceAsset((Interface)node, pkg);
        } else if ("record".equals(typeStr)) {
            // Records use NSRecordAsset's static create method instead of a constructor.
            return NSRecordAsset.create((NSRecord)node, pkg);
        } else if ("webMethods/trigger".equals(typeStr)) {
            return createTriggerAsset((NSTrigger)node, pkg);
        } else if ("AdapterRuntimeNotification".equals(typeStr)) {
            return new AdapterNotificationAsset(node, pkg);
        } else if ("AdapterRuntimeListener".equals(typeStr)) {
            return new AdapterListenerAsset(node, pkg);
        } else if ("ConnectionData".equals(typeStr)) {
            return new AdapterConnectionAsset(node, pkg);
        } else if ("Flat File Schema".equals(typeStr)) {
            return new FlatFileSchemaAsset(node, pkg);
        } else if ("Document Part Holder".equals(typeStr)) {
            return new FlatFileDictionaryAsset(node, pkg);
        } else {
            return new NSNodeAsset(node, pkg);
        }
    }

}
