package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.UIDRegistry;
import com.wm.util.JournalLogger;
import com.wm.util.QName;
import com.wm.util.Values;
import com.zallador.g11n.util.iContext;

import java.io.File;

/**
 * The server's base for every invokable node (java, flow, spec, adapter services). It adds to
 * NSService what the invoke chain reads: the package, the execute/read/write/browse ACLs worked
 * out from the ACL maps and the folders above, retry, caching, prefetch, pipeline save/restore,
 * output template and state flags, and the load status set by the package manager.
 */
public abstract class BaseService extends NSService
{
    public static final String KEY_STATELESS         = "stateless";
    public static final String KEY_CACHING           = "caching";
    public static final String KEY_CACHE_TTL         = "cache_ttl";
    public static final String KEY_PREFETCH          = "prefetch";
    public static final String KEY_PREFETCH_LEVEL    = "prefetch_level";
    public static final String KEY_PIPELINE_OPTION   = "pipeline_option";
    public static final String KEY_PIPELINE_FILE     = "pipeline_file";
    public static final String KEY_RETRY_MAX         = "retry_max";
    public static final String KEY_RETRY_INTERVAL    = "retry_interval";
    public static final String KEY_CHECK_INTERNAL    = "check_internal_acls";
    public static final String KEY_TEMPLATE          = "template";
    public static final String KEY_TEMPLATE_TYPE     = "template_type";
    public static final String KEY_TEMPLATE_ENCODING = "template_encoding";
    public static final String KEY_UNIVERSAL_NS      = "universal_name_ns";
    public static final String KEY_UNIVERSAL_LOCAL   = "universal_name_local";
    public static final String KEY_SIGTYPE           = "svc_sigtype";
    public static final String KEY_XML_FORMAT        = "xml_format";

    /** pipeline_option values: nothing, save the input, restore (replace), restore (merge). */
    public static final int PIPELINE_NONE = 0;
    public static final int PIPELINE_SAVE = 1;
    public static final int PIPELINE_RESTORE_OVERRIDE = 2;
    public static final int PIPELINE_RESTORE_MERGE = 3;

    /** Search kinds, as SearchCondition names them. */
    public static final int NODE = 1;
    public static final int FIELD = 2;
    public static final int BOTH = 3;

    protected String gPackageName;
    /** The web service descriptor this service was generated for, if any. */
    protected String gParentWSD;

    private boolean stateless = true;
    private boolean cacheEnabled;
    private int cacheTTL = 15;
    private boolean prefetchEnabled;
    private int prefetchLevel = 1;
    private int pipelineOption = PIPELINE_NONE;
    private String pipelineFile;
    private int retryMax;
    private int retryInterval;
    private boolean checkInternalAcls;
    private String template;
    private String templateType;
    private String templateEncoding;
    private QName universalName;
    private int sigtype = -1;
    private boolean modifiable = true;
    private String originURI;
    private boolean systemService;
    private boolean available = true;
    private String loadErr;
    private iContext iContextPolicy;
    private String xmlFormat;
    private IData hints;

    /** The signature as last set, for the subclasses that read it directly. */
    protected NSSignature sig;

    private String aclGroup;
    private boolean inhAcl = true;
    private String readAclGroup;
    private boolean readInhAcl = true;
    private String writeAclGroup;
    private boolean writeInhAcl = true;
    private String browseAclGroup;
    private boolean browseInhAcl = true;

    public BaseService(Package pkg, NSName name, NSServiceType type)
    {
        // The node belongs to whatever Namespace.current() returns at construction. A null package
        // leaves gPackageName null until getPackageName or setPackageName fills it.
        super(Namespace.current(), name, type);
        if (pkg != null) {
            setPackage(pkg);
            gPackageName = pkg.getName();
        }
    }

    /**
     * Builds the service from its stored values (see getValues).
     */
    public BaseService(Values v)
    {
        // Name and type go up as null. Only the stored values read through setValues give the node
        // its settings, and a null v leaves every field at its default.
        super(Namespace.current(), null, null);
        if (v != null)
            setValues(v);
    }

    // ---------------------------------------------------------------- invoke

    public abstract Values baseInvoke(Values pipe) throws Exception;

    public abstract IData baseInvoke(IData pipe) throws Exception;

    // ---------------------------------------------------------------- package

    public String getPackageName()
    {
        // This is filled lazily from the package and then kept. A later change of package does not
        // refresh it once it is set.
        if (gPackageName == null && getPackage() != null)
            gPackageName = getPackage().getName();
        return gPackageName;
    }

    public void setPackageName(String name)
    {
        gPackageName = name;
        // A name the package manager does not know is still kept as the package name. A package
        // that is already set is never replaced here.
        Package p = name == null ? null : PackageManager.getPackage(name);
        if (p != null && getPackage() == null)
            setPackage(p);
    }

    public boolean isSystemService()
    {
        return systemService;
    }

    public void setSystemService(boolean b)
    {
        systemService = b;
    }

    // ---------------------------------------------------------------- load status

    public boolean isAvailable()
    {
        return available;
    }

    public void setAvailable(boolean b)
    {
        // Marking the service available clears the load error. Marking it unavailable keeps
        // whatever error was set, so setLoadErr must be called for a new one.
        available = b;
        if (b)
            loadErr = null;
    }

    public String getLoadErr()
    {
        return loadErr;
    }

    public void setLoadErr(String err)
    {
        loadErr = err;
    }

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean b)
    {
        modifiable = b;
    }

    public String getOriginURI()
    {
        return originURI;
    }

    public void setOriginURI(String uri)
    {
        originURI = uri;
    }

    // ---------------------------------------------------------------- settings

    public boolean isStateless()
    {
        return stateless;
    }

    public void setStateless(boolean b)
    {
        stateless = b;
    }

    public boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    /**
     * Turns result caching on; the cache manager keeps the results by service name, for the
     * service's TTL.
     */
    public void enableCache()
    {
        // The flag is set even when the cache manager refuses, and that failure is only logged.
        cacheEnabled = true;
        try {
            // This passes the TTL current at this moment. A later setCacheTTL does not reach the
            // cache manager until enableCache runs again.
            ServerCache.enableCache(getNSName(), cacheTTL);
        } catch (OStoreException e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public void disableCache()
    {
        cacheEnabled = false;
    }

    public int getCacheTTL()
    {
        return cacheTTL;
    }

    public void setCacheTTL(int minutes)
    {
        cacheTTL = minutes;
    }

    public boolean isPrefetchEnabled()
    {
        return prefetchEnabled;
    }

    /**
     * Prefetch refreshes cached results before they expire, so it needs caching on too; the
     * cache manager refreshes an entry once it has had the prefetch level's hits.
     */
    public void enablePrefetch()
    {
        prefetchEnabled = true;
        // Caching is turned on before prefetch is registered with the cache manager. As with
        // enableCache, a failure here only logs, and the flag stays set.
        enableCache();
        try {
            ServerCache.enablePrefetch(getNSName(), prefetchLevel);
        } catch (OStoreException e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public int getPrefetchLevel()
    {
        return prefetchLevel;
    }

    public int getRetryMax()
    {
        return retryMax;
    }

    public void setRetryMax(int n)
    {
        retryMax = n;
    }

    public int getRetryInterval()
    {
        return retryInterval;
    }

    public void setRetryInterval(int ms)
    {
        retryInterval = ms;
    }

    public int getPipelineOption()
    {
        return pipelineOption;
    }

    public void setPipelineOption(int option)
    {
        pipelineOption = option;
    }

    public boolean isSavePipeline()
    {
        // Only PIPELINE_SAVE saves. The two restore options never save the input.
        return pipelineOption == PIPELINE_SAVE;
    }

    public boolean isRestorePipeline()
    {
        // Both restore options count here. getMergePipelineAsString tells them apart.
        return pipelineOption == PIPELINE_RESTORE_OVERRIDE || pipelineOption == PIPELINE_RESTORE_MERGE;
    }

    /** "true" when a restored pipeline is merged into the input, "false" when it replaces it. */
    public String getMergePipelineAsString()
    {
        return String.valueOf(pipelineOption == PIPELINE_RESTORE_MERGE);
    }

    public boolean hasPipelineFileName()
    {
        // A name that is empty or only whitespace counts as no name.
        return pipelineFile != null && pipelineFile.trim().length() > 0;
    }

    public String getPipelineFileName()
    {
        return pipelineFile;
    }

    /** The service's full name with its separators made safe for a file name. */
    public String getDefaultPipelineFileName()
    {
        NSName n = getNSName();
        // For example, the name "a.b:svc" gives "a_b_svc.xml". The result is null while the node
        // has no name.
        return n == null ? null : n.getFullName().replace(':', '_').replace('.', '_') + ".xml";
    }

    public String getTemplate()
    {
        return template;
    }

    public String getTemplateType()
    {
        return templateType;
    }

    public String getTemplateEncoding()
    {
        return templateEncoding;
    }

    /**
     * The output template file in the package's templates folder, or null without a template.
     */
    public File getTemplateFile()
    {
        // The template name is taken relative to the package store's templates folder. Without a
        // package or a store there is no file.
        if (template == null || getPackage() == null)
            return null;
        PackageStore store = ((Package) getPackage()).getStore();
        return store == null ? null : new File(store.getTemplateDir(), template);
    }

    /** Tool hints stored with the service (node.ndf "hints"), or null. */
    public IData getHints()
    {
        return hints;
    }

    /** How XML input is handed to the service (node, bytes, stream), or null for the default. */
    public String getXmlFormat()
    {
        return xmlFormat;
    }

    public void setXmlFormat(String format)
    {
        xmlFormat = format;
    }

    public void setSignature(NSSignature s)
    {
        super.setSignature(s);
        // The field follows what NSService holds, so subclasses that read sig see the same object.
        sig = s;
    }

    public QName getUniversalName()
    {
        return universalName;
    }

    /** Sets the universal name; the old one stops naming this service. */
    public void setUniversalName(QName name)
    {
        // The old name is unregistered only when it really changes. The new name is not registered
        // here; that happens in register().
        if (universalName != null && !universalName.equals(name))
            UIDRegistry.unregister(universalName);
        universalName = name;
    }

    /** Makes the universal name (if any) resolve to this service. */
    public void register()
    {
        // This needs both a universal name and a node name; with either missing it does nothing.
        if (universalName != null && getNSName() != null)
            UIDRegistry.register(universalName, getNSName());
    }

    public int getServiceSigtype()
    {
        return sigtype;
    }

    public void setServiceSigtype(int t)
    {
        sigtype = t;
    }

    public void setServiceSigtype(String t)
    {
        // A null value leaves the sigtype as it was. Text that does not parse resets it to -1,
        // which getNodeValues then leaves out.
        if (t == null)
            return;
        try {
            sigtype = Integer.parseInt(t.trim());
        } catch (NumberFormatException e) {
            sigtype = -1;
        }
    }

    public String getServiceSigtypeString()
    {
        return String.valueOf(sigtype);
    }

    /**
     * The locale context the service runs in: its own when one is set, else the caller's.
     */
    public iContext getIContextPolicy()
    {
        // This may return null when neither this service nor the caller has a context, unlike
        // getIContext.
        if (iContextPolicy != null)
            return iContextPolicy;
        return InvokeState.getCurrentIContext();
    }

    public iContext getIContext()
    {
        iContext ic = iContextPolicy != null ? iContextPolicy : InvokeState.getCurrentIContext();
        // This never returns null; the last fallback is iContext.getDefault().
        return ic != null ? ic : iContext.getDefault();
    }

    public void setIContextPolicy(iContext ic)
    {
        iContextPolicy = ic;
    }

    // ---------------------------------------------------------------- ACLs

    public boolean checkAclsInternally()
    {
        return checkInternalAcls;
    }

    public void setCheckAclsInternally(boolean b)
    {
        checkInternalAcls = b;
    }

    public String getAclGroup()
    {
        // ACLs are worked out lazily on the first read. initAcl sets all four at once. While the
        // node has no name, initAcl sets nothing, so this stays null and tries again on the next
        // call.
        if (aclGroup == null)
            initAcl();
        return aclGroup;
    }

    /**
     * This only has meaning once initAcl has run, through one of the ACL getters or a refresh.
     * Until then it reads as true.
     */
    public boolean isInhAcl()
    {
        return inhAcl;
    }

    public String getReadAclGroup()
    {
        if (readAclGroup == null)
            initAcl();
        return readAclGroup;
    }

    public boolean isReadInhAcl()
    {
        return readInhAcl;
    }

    public String getWriteAclGroup()
    {
        if (writeAclGroup == null)
            initAcl();
        return writeAclGroup;
    }

    public boolean isWriteInhAcl()
    {
        return writeInhAcl;
    }

    public String getBrowseAclGroup()
    {
        if (browseAclGroup == null)
            initAcl();
        return browseAclGroup;
    }

    public boolean isBrowseInhAcl()
    {
        return browseInhAcl;
    }

    /**
     * Works out the four ACLs: the one mapped to the service's own name, else the nearest
     * folder's, else the server default (execute) or Anonymous/Default (read, write, browse).
     */
    protected void initAcl()
    {
        NSName n = getNSName();
        if (n == null)
            return;
        String name = n.getFullName();

        String acl = ACLManager.getAuthAclGroup(name);
        // True means the service's own name has no entry. The ACL then came from a folder above or
        // from the default.
        inhAcl = acl == null;
        if (acl == null)
            acl = getInhAcl(this);
        if (acl == null)
            acl = ACLManager.defaultSystemACL != null ? ACLManager.defaultSystemACL : "Default";
        aclGroup = acl;

        acl = ACLManager.getReadAuthAclGroup(name);
        readInhAcl = acl == null;
        if (acl == null)
            acl = getReadInhAcl(this);
        readAclGroup = acl != null ? acl : "Anonymous";

        acl = ACLManager.getWriteAuthAclGroup(name);
        writeInhAcl = acl == null;
        if (acl == null)
            acl = getWriteInhAcl(this);
        writeAclGroup = acl != null ? acl : "Developers";

        acl = ACLManager.getBrowseAuthAclGroup(name);
        browseInhAcl = acl == null;
        if (acl == null)
            acl = getBrowseInhAcl(this);
        browseAclGroup = acl != null ? acl : "Anonymous";
    }

    /** The execute ACL of the nearest folder above the node that has one, or null. */
    public static String getInhAcl(NSNode node)
    {
        return ACLManager.getInhAcl(node);
    }

    public static String getReadInhAcl(NSNode node)
    {
        // The walk starts at the parent, not at the node itself, and goes up to the root. The
        // nearest folder with an entry wins.
        for (NSNode p = Namespace.current().getParentNode(node); p != null; p = Namespace.current().getParentNode(p)) {
            String acl = ACLManager.getReadAuthAclGroup(p.getNSName().getFullName());
            if (acl != null)
                return acl;
        }
        return null;
    }

    public static String getWriteInhAcl(NSNode node)
    {
        for (NSNode p = Namespace.current().getParentNode(node); p != null; p = Namespace.current().getParentNode(p)) {
            String acl = ACLManager.getWriteAuthAclGroup(p.getNSName().getFullName());
            if (acl != null)
                return acl;
        }
        return null;
    }

    public static String getBrowseInhAcl(NSNode node)
    {
        for (NSNode p = Namespace.current().getParentNode(node); p != null; p = Namespace.current().getParentNode(p)) {
            String acl = ACLManager.getBrowseAuthAclGroup(p.getNSName().getFullName());
            if (acl != null)
                return acl;
        }
        return null;
    }

    /**
     * The ACL maps changed for name: the services it names, or all services in the folder it
     * names, work their ACLs out again.
     */
    public static void setAclGroup(String name, String aclgroup, boolean save)
    {
        refreshAcls(name);
    }

    public static void setReadAclGroup(String name, String aclgroup, boolean save)
    {
        refreshAcls(name);
    }

    public static void setWriteAclGroup(String name, String aclgroup, boolean save)
    {
        refreshAcls(name);
    }

    public static void setBrowseAclGroup(String name, String aclgroup, boolean save)
    {
        refreshAcls(name);
    }

    private static void refreshAcls(String name)
    {
        if (name == null)
            return;
        // A name with no node gives null, and null matches neither branch below, so nothing is
        // refreshed.
        NSNode node = Namespace.current().getNode(name);
        refreshAcls(node);
    }

    private static void refreshAcls(NSNode node)
    {
        if (node instanceof BaseService) {
            // a Java service works its ACLs out once, unless told they changed
            if (node instanceof JavaService)
                ((JavaService) node).isACLsInitialized = false;
            ((BaseService) node).initAcl();
        } else if (node instanceof Interface) {
            // The children are refreshed recursively, so nested folders reach every service below
            // them.
            NSNode[] children = ((Interface) node).getNodes();
            for (int i = 0; i < children.length; i++)
                refreshAcls(children[i]);
        }
    }

    // ---------------------------------------------------------------- stored values

    /**
     * The description written to node.ndf: the NSService values plus the server settings.
     */
    public Values getNodeValues()
    {
        // This starts from the NSService values. Flags are written as "yes"/"no", which flag()
        // reads back.
        Values v = getValues();
        v.put(KEY_STATELESS, stateless ? "yes" : "no");
        v.put(KEY_CACHING, cacheEnabled ? "yes" : "no");
        v.put(KEY_CACHE_TTL, String.valueOf(cacheTTL));
        v.put(KEY_PREFETCH, prefetchEnabled ? "yes" : "no");
        v.put(KEY_PREFETCH_LEVEL, String.valueOf(prefetchLevel));
        v.put(KEY_PIPELINE_OPTION, String.valueOf(pipelineOption));
        // Optional strings are written only when set. Reading them back then keeps the defaults
        // for missing keys.
        if (pipelineFile != null)
            v.put(KEY_PIPELINE_FILE, pipelineFile);
        v.put(KEY_RETRY_MAX, String.valueOf(retryMax));
        v.put(KEY_RETRY_INTERVAL, String.valueOf(retryInterval));
        v.put(KEY_CHECK_INTERNAL, checkInternalAcls ? "yes" : "no");
        if (template != null)
            v.put(KEY_TEMPLATE, template);
        if (templateType != null)
            v.put(KEY_TEMPLATE_TYPE, templateType);
        if (templateEncoding != null)
            v.put(KEY_TEMPLATE_ENCODING, templateEncoding);
        if (xmlFormat != null)
            v.put(KEY_XML_FORMAT, xmlFormat);
        if (hints != null)
            v.put("hints", hints);
        // The value -1 means unset and is never written.
        if (sigtype != -1)
            v.put(KEY_SIGTYPE, String.valueOf(sigtype));
        if (universalName != null) {
            v.put(KEY_UNIVERSAL_NS, universalName.getNamespace());
            v.put(KEY_UNIVERSAL_LOCAL, universalName.getLocalName());
        }
        return v;
    }

    /**
     * Reads the settings of node.ndf; missing keys keep their defaults.
     */
    public void setNodeValues(Values v)
    {
        if (v == null)
            return;
        // The superclass goes first, so the getSignature call below sees the signature that was
        // just read.
        super.setNodeValues(v);
        stateless = flag(v.get(KEY_STATELESS), stateless);
        cacheEnabled = flag(v.get(KEY_CACHING), cacheEnabled);
        cacheTTL = number(v.get(KEY_CACHE_TTL), cacheTTL);
        prefetchEnabled = flag(v.get(KEY_PREFETCH), prefetchEnabled);
        prefetchLevel = number(v.get(KEY_PREFETCH_LEVEL), prefetchLevel);
        pipelineOption = number(v.get(KEY_PIPELINE_OPTION), pipelineOption);
        if (v.get(KEY_PIPELINE_FILE) != null)
            pipelineFile = v.getString(KEY_PIPELINE_FILE);
        retryMax = number(v.get(KEY_RETRY_MAX), retryMax);
        retryInterval = number(v.get(KEY_RETRY_INTERVAL), retryInterval);
        checkInternalAcls = flag(v.get(KEY_CHECK_INTERNAL), checkInternalAcls);
        if (v.get(KEY_TEMPLATE) != null)
            template = v.getString(KEY_TEMPLATE);
        if (v.get(KEY_TEMPLATE_TYPE) != null)
            templateType = v.getString(KEY_TEMPLATE_TYPE);
        if (v.get(KEY_TEMPLATE_ENCODING) != null)
            templateEncoding = v.getString(KEY_TEMPLATE_ENCODING);
        if (v.get(KEY_XML_FORMAT) != null)
            xmlFormat = v.getString(KEY_XML_FORMAT);
        if (v.get("hints") instanceof IData)
            hints = (IData) v.get("hints");
        // A missing or unparsable sigtype keeps the current value, unlike
        // setServiceSigtype(String), which resets it to -1.
        sigtype = number(v.get(KEY_SIGTYPE), sigtype);
        sig = getSignature();
        String local = v.getString(KEY_UNIVERSAL_LOCAL);
        // The namespace part may be absent. The field is set directly, so no old name is
        // unregistered and the new one is not registered until register() runs.
        if (local != null)
            universalName = QName.create(v.getString(KEY_UNIVERSAL_NS), local);
    }

    public void setValues(Values v)
    {
        // The constructor from Values comes through here, so it reads exactly what setNodeValues
        // reads.
        setNodeValues(v);
    }

    public void setFromData(IData d)
    {
        if (d != null)
            setNodeValues(Values.use(d));
    }

    private static boolean flag(Object o, boolean def)
    {
        if (o == null)
            return def;
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        String s = o.toString().trim();
        // Any text other than "yes" or "true" in any case reads as false, so "on" gives false.
        // Only a missing key keeps the default.
        return s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true");
    }

    private static int number(Object o, int def)
    {
        if (o == null)
            return def;
        // A Number is truncated by intValue, so 2.9 gives 2. Text that does not parse keeps the
        // default.
        if (o instanceof Number)
            return ((Number) o).intValue();
        try {
            return Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
