package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.websvc.BinderLookupInfo;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.WSDLSource;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

/**
 * A web service descriptor: a provider (inbound) or consumer (outbound) web service, with the
 * WSDL it was made from or publishes, its binders (binding and port, with their operations),
 * the handlers and policies on it, and its WS-Addressing and attachment settings. It is read
 * from node.ndf; the WSDL definition is parsed with wsdl4j on first use and kept.
 */
public class NSWSDescriptor extends NSNode
{
    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    /** The release a descriptor was made with; later releases changed some behaviour. */
    public enum Version
    {
        /**
         * isVersionSameOrAbove and fromString rely on this order, so a new constant must go in
         * release order.
         */
        _6_5, _7_1, _8_0, _8_2, _9_0, _9_5, _9_7, _9_8, _9_9, _9_10, _9_12, _10_0;

        public static Version fromString(String s)
        {
            // No version means the oldest, 6.5.
            if (s == null || s.length() == 0)
                return _6_5;
            // Exact match first: "9.10" becomes "_9_10".
            String k = "_" + s.trim().replace('.', '_');
            for (Version v : values())
                if (v.name().equals(k))
                    return v;
            // Otherwise the latest constant not above the text. "9.11" gives _9_10 (9.12 is
            // above), "11.0" gives _10_0, anything below 6.5 gives _6_5. This relies on values()
            // being in ascending order.
            Version best = _6_5;
            for (Version v : values())
                if (compare(v.name().substring(1), s.trim().replace('.', '_')) <= 0)
                    best = v;
            return best;
        }

        /**
         * Parts compare as numbers, so "9_10" is above "9_9". Missing parts count as 0 ("9_5"
         * equals "9_5_0"), and so do non-numeric parts.
         */
        private static int compare(String a, String b)
        {
            String[] x = a.split("_");
            String[] y = b.split("_");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int p = i < x.length ? parse(x[i]) : 0;
                int q = i < y.length ? parse(y[i]) : 0;
                if (p != q)
                    return p < q ? -1 : 1;
            }
            return 0;
        }

        private static int parse(String s)
        {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private IData definition;
    private boolean inbound;
    private Version version = Version._6_5;
    private String targetNamespace;
    private String externalWSDLURL;
    private QName externalServiceName;
    private WSDLSource[] wsdlSources = new WSDLSource[0];
    private final List<WSBinder> binders = new ArrayList<WSBinder>();
    private WSHandler[] handlers = new WSHandler[0];
    private String[] policyIds = new String[0];
    private String outboundCallbackServiceName;
    /**
     * Not serialized; it is parsed again on the next getCachedDefinition.
     */
    private transient Definition cachedDefinition;

    public NSWSDescriptor(Namespace ns)
    {
        super(ns, null, TYPE);
    }

    /** A descriptor from its node definition. */
    public static NSWSDescriptor create(Namespace ns, Values v)
    {
        NSWSDescriptor d = new NSWSDescriptor(ns);
        // Node keys first, then the descriptor keys; the whole Values is kept as the definition.
        d.setNodeValues(v);
        d.read(v);
        return d;
    }

    private void read(IData v)
    {
        definition = v;
        if (v == null)
            return;
        inbound = getBool(v, "inbound", false);
        version = Version.fromString(getString(v, "wsdVersion"));
        targetNamespace = getString(v, "targetNamespace");
        externalWSDLURL = getString(v, "externalWSDLURL");
        String sn = getString(v, "externalServiceName");
        // QName.valueOf reads the "{namespace}local" form; an empty or missing value gives null.
        externalServiceName = (sn == null || sn.length() == 0) ? null : QName.valueOf(sn);
        outboundCallbackServiceName = getString(v, "outboundCallbackService");
        IDataCursor c = v.getCursor();
        try {
            // Each key is read only when its value has the expected array type; otherwise the
            // empty defaults stay.
            if (c.first("wsdlSources") && c.getValue() instanceof IData[]) {
                IData[] s = (IData[]) c.getValue();
                wsdlSources = new WSDLSource[s.length];
                for (int i = 0; i < s.length; i++)
                    wsdlSources[i] = new WSDLSource(getString(s[i], "location"), getString(s[i], "content"));
            }
            if (c.first("binders") && c.getValue() instanceof IData[]) {
                IData[] b = (IData[]) c.getValue();
                // Null binder entries are skipped; handler entries are passed on as they are.
                for (int i = 0; i < b.length; i++)
                    if (b[i] != null)
                        binders.add(new WSBinder(ns, b[i]));
            }
            if (c.first("handlers") && c.getValue() instanceof IData[]) {
                IData[] h = (IData[]) c.getValue();
                handlers = new WSHandler[h.length];
                for (int i = 0; i < h.length; i++)
                    handlers[i] = new WSHandler(h[i]);
            }
            if (c.first("policyIds") && c.getValue() instanceof String[])
                policyIds = (String[]) c.getValue();
        } finally {
            c.destroy();
        }
    }

    public Values getValues()
    {
        Values v = super.getValues();
        // Stored keys are copied back, except node keys and the two loader keys, so they do not
        // overwrite what the superclass wrote. Settings such as inbound come from here, not from
        // the fields, which is why nodeChanged also updates the definition.
        if (definition != null) {
            IDataCursor c = definition.getCursor();
            while (c.next()) {
                String k = c.getKey();
                if (!k.startsWith("node_") && !k.equals("nsPath") && !k.equals("NSWSDescriptorFactory"))
                    v.put(k, c.getValue());
            }
            c.destroy();
        }
        List<IData> b = new ArrayList<IData>();
        for (WSBinder x : binders)
            b.add(x.getAsData());
        // Binders are written from the live objects, so operation renames made by nodeChanged are
        // saved.
        v.put("binders", b.toArray(new IData[b.size()]));
        return v;
    }

    public IData getAsData()
    {
        return getValues();
    }

    private boolean flag(String key, boolean def)
    {
        // Read from the stored definition on each call; a missing key gives the default.
        return getBool(definition, key, def);
    }

    public boolean isInbound() { return inbound; }
    public String getTargetNamespace() { return targetNamespace; }
    public String getExternalWSDLURL() { return externalWSDLURL; }
    public QName getExternalServiceName() { return externalServiceName; }
    public WSDLSource[] getExternalWSDLSources() { return wsdlSources; }
    public WSHandler[] getHandlers() { return handlers; }
    public String[] getPolicyIds() { return policyIds; }
    public String getOutboundCallbackServiceName() { return outboundCallbackServiceName; }
    public boolean isAddressingEngaged() { return flag("addressingEngaged", false); }
    /**
     * "submission" in any case; any other value or none gives false.
     */
    public boolean isAddressingVersionSubmission() { return "submission".equalsIgnoreCase(getString(definition, "addressingVersion")); }
    public boolean isAttachmentEnabled() { return flag("attachmentEnabled", false); }
    /**
     * Without the key, descriptors older than 8.2 run in compatibility mode.
     */
    public boolean isCompatibilityModeEnabled() { return flag("compatibilityMode", !isVersionSameOrAbove(Version._8_2)); }
    public boolean isHeadersInPipelineEnabled() { return flag("headersInPipeline", false); }
    public boolean isRawArray() { return flag("rawArray", false); }
    public boolean isValidateSOAPResponse() { return flag("validateSOAPResponse", true); }
    /** True when the descriptor's own handlers check the ACLs rather than the invoke chain. */
    public boolean checkAclsInternally() { return flag("checkAclsInternally", false); }

    public Version getVersion()
    {
        return version;
    }

    public boolean isVersionSameOrAbove(Version v)
    {
        // Compares enum order, e.g. _9_10 is at or above _8_2.
        return version.compareTo(v) >= 0;
    }

    public WSBinder[] getBinders()
    {
        // A new array each call, so callers cannot change the binder list.
        return binders.toArray(new WSBinder[binders.size()]);
    }

    /** The binder of the port of this name; null when no binder has it. */
    public WSBinder getBinderByPort(String portName)
    {
        for (WSBinder b : binders)
            if (portName != null && portName.equals(b.getPortName()))
                return b;
        return null;
    }

    public ListIterator<WSBinder> getBinderList()
    {
        // The iterator runs over a copy; changes made through it do not reach the descriptor.
        return new ArrayList<WSBinder>(binders).listIterator();
    }

    /** The operation of this name in any of the binders; null when there is none. */
    public WSOperation getOperation(String operationName)
    {
        // When several binders have the operation, the first binder in order wins.
        for (WSBinder b : binders) {
            WSOperation o = b.getOperation(operationName);
            if (o != null)
                return o;
        }
        return null;
    }

    /**
     * The binder a request is for: of the binders that speak its SOAP version (and, when the
     * address names a port, of that port), the one that can identify its operation; the only
     * one when just one is left.
     */
    public WSBinder findBinder(BinderLookupInfo info)
    {
        String port = info.getWSDServiceName() == null ? null : info.getWSDServiceName().getPortName();
        List<WSBinder> candidates = new ArrayList<WSBinder>();
        for (WSBinder b : binders) {
            if (!b.matchesProtocol(info))
                continue;
            // The port narrows the search only when both the request and the binder name a port. A
            // binder without a port name stays a candidate.
            if (port != null && b.getPortName() != null && !port.equals(b.getPortName()))
                continue;
            candidates.add(b);
        }
        // The first candidate that identifies the operation wins. Otherwise the result is the only
        // candidate, or null when there are none or several.
        for (WSBinder b : candidates)
            if (b.identify(info) != null)
                return b;
        return candidates.size() == 1 ? candidates.get(0) : null;
    }

    /**
     * The WSDL definition, parsed from the kept WSDL sources or else from the external WSDL
     * URL; kept after the first call unless refresh is asked for. Null when there is no WSDL.
     */
    public synchronized Definition getCachedDefinition(boolean refresh)
    {
        // Synchronized, so concurrent first calls parse once. A failed parse leaves null, and the
        // next call tries again.
        if (cachedDefinition != null && !refresh)
            return cachedDefinition;
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            // Kept WSDL sources take precedence over the external URL. A refresh with neither
            // clears the cache.
            if (wsdlSources.length > 0)
                cachedDefinition = reader.readWSDL(new ISImportsResolver(wsdlSources));
            else if (externalWSDLURL != null && externalWSDLURL.length() > 0)
                cachedDefinition = reader.readWSDL(externalWSDLURL);
            else
                cachedDefinition = null;
        } catch (WSDLException e) {
            cachedDefinition = null;
        }
        return cachedDefinition;
    }

    /**
     * Points the operations and the outbound callback that name oldName at newName; true when
     * any of them changed.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        boolean changed = false;
        for (WSBinder b : binders)
            for (WSOperation o : b.getOperations())
                if (oldName.equals(o.getServiceName())) {
                    o.setServiceName(newName);
                    changed = true;
                }
        // The stored name is compared after trimming. It is written back into the definition too,
        // since getValues writes that key from there, but only when the key is already present.
        if (outboundCallbackServiceName != null && oldName.getFullName().equals(outboundCallbackServiceName.trim())) {
            outboundCallbackServiceName = newName.getFullName();
            if (definition != null) {
                IDataCursor c = definition.getCursor();
                if (c.first("outboundCallbackService"))
                    c.setValue(outboundCallbackServiceName);
                c.destroy();
            }
            changed = true;
        }
        return changed;
    }

    /** The services the operations invoke and the document types they exchange. */
    public NSReference[] getDependencies()
    {
        List<NSReference> l = new ArrayList<NSReference>();
        for (WSBinder b : binders)
            for (WSOperation o : b.getOperations())
                if (o.getServiceName() != null)
                    l.add(new NSReference(o.getServiceName(), b.getBinderName() + "/" + o.getOperationName()));
        // The path is "binderName/operationName"; no operations with a service give the shared
        // empty array.
        return l.isEmpty() ? NSReference.REFERENCE_NONE : l.toArray(new NSReference[l.size()]);
    }
}
