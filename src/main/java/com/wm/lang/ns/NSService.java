package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.search.Input;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.ItemLocation;
import com.wm.lang.ns.search.Output;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A service of the namespace: its implementation type, its signature (or the specification
 * that gives it one), its audit settings and the validation options of its input and output.
 * Subclasses run it.
 */
public abstract class NSService extends NSNode
{
    public static final NSType TYPE = NSType.create("service");

    /** Audit option: never audit, audit per the settings, or leave it to the server. */
    public static final int AUDIT_NEVER = 0;
    public static final int AUDIT_SETTINGS = 1;
    public static final int AUDIT_DEFAULT = 2;

    protected NSServiceType serviceType;
    protected NSSignature signature;
    protected NSName specification;
    protected int auditOption = AUDIT_NEVER;
    protected AuditSettings auditSettings = new AuditSettings();
    /** Validation of input and output: 2 means validate, anything else does not. */
    protected int inputValidatorOptions;
    protected int outputValidatorOptions;

    /**
     * No node type reaches the superclass here, so it is set directly.
     */
    protected NSService()
    {
        super();
        nodeType = TYPE;
    }

    protected NSService(Namespace ns, NSName name, NSServiceType type)
    {
        super(ns, name, TYPE);
        serviceType = type;
    }

    /** The qualified name the service is known by in SOAP messages; null when it has none. */
    public com.wm.util.QName getUniversalName()
    {
        return null;
    }

    public NSServiceType getServiceType()
    {
        return serviceType;
    }

    public void setServiceType(NSServiceType t)
    {
        serviceType = t;
    }

    /**
     * The signature: the specification's when the service has one and it is in the namespace,
     * otherwise the service's own.
     */
    public NSSignature getSignature()
    {
        // The specification's signature is used only when it names another service that has one. n
        // != this stops a service that names itself from calling itself forever.
        if (specification != null && ns != null) {
            NSNode n = ns.getNode(specification);
            if (n instanceof NSService && n != this) {
                NSSignature s = ((NSService) n).getSignature();
                if (s != null)
                    return s;
            }
        }
        // Otherwise, and when the namespace or specification is missing, the service's own
        // signature is used.
        return signature;
    }

    public void setSignature(NSSignature sig)
    {
        signature = sig;
    }

    public NSName getSpecification()
    {
        return specification;
    }

    public void setSpecification(NSName spec)
    {
        specification = spec;
    }

    public int getAuditOption()
    {
        return auditOption;
    }

    public void setAuditOption(int option)
    {
        auditOption = option;
    }

    public AuditSettings getAuditSettings()
    {
        return auditSettings;
    }

    public void setAuditSettings(AuditSettings s)
    {
        // Null is replaced by empty settings, so getAuditSettings does not hand out null from
        // here.
        auditSettings = s == null ? new AuditSettings() : s;
    }

    public int getInputValidatorOptions()
    {
        return inputValidatorOptions;
    }

    public void setInputValidatorOptions(int vo)
    {
        inputValidatorOptions = vo;
    }

    public int getOutputValidatorOptions()
    {
        return outputValidatorOptions;
    }

    public void setOutputValidatorOptions(int vo)
    {
        outputValidatorOptions = vo;
    }

    /** Whether the service is ready to run; services that load lazily say no until they have. */
    public boolean isInitialized()
    {
        return true;
    }

    /** Makes the service ready to run; nothing to do for a service that is always ready. */
    public void initializeService()
    {
    }

    // ------------------------------------------------------------------ search

    protected SearchResult buildSearchResult()
    {
        return new SearchResult(nsName);
    }

    private static Pattern pattern(String s)
    {
        try {
            // An invalid expression is matched as literal text instead: "a(b" matches only the
            // name "a(b".
            return Pattern.compile(s);
        } catch (PatternSyntaxException e) {
            return Pattern.compile(Pattern.quote(s));
        }
    }

    /** A hit when the service's own name matches the search string (an expression). */
    protected Collection<Item> searchNodeName(String searchString)
    {
        List<Item> l = new ArrayList<Item>();
        if (searchString == null || nsName == null)
            return l;
        String n = String.valueOf(nsName.getNodeName());
        // matches() needs the whole name to match. Plain equality is checked too, for names that
        // are not valid expressions of themselves.
        if (pattern(searchString).matcher(n).matches() || n.equals(searchString)) {
            l.add(new Item(new ItemLocation() {
                public String getName()
                {
                    return "node";
                }
            }, nsName.getFullName()));
        }
        return l;
    }

    /**
     * Which side of the signature a refactoring path began on: input for
     * <code>signature(1)</code>, output for <code>signature(2)</code>, null for either.
     */
    protected ItemLocation getRefactorLocationInSignature(String originalPath)
    {
        if (originalPath == null)
            return null;
        try {
            // The first step must be of type "signature"; index 1 is input, 2 is output, any other
            // gives null. A path that does not parse gives null.
            ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(originalPath);
            if (items.length > 0 && "signature".equals(items[0].getType()))
                return items[0].getIndex() == 1 ? new Input() : items[0].getIndex() == 2 ? new Output() : null;
        } catch (NSException e) {
            return null;
        }
        return null;
    }

    /**
     * Hits in the signature: with exact, the fields at the field path (below the document
     * type parentRef, when the signature refers to it); otherwise the fields whose names match
     * the search expression. Limited to one side when a location is given.
     */
    protected Collection<Item> searchFieldInSignature(String path, boolean exact, String parentRef, ItemLocation location)
    {
        List<Item> l = new ArrayList<Item>();
        NSSignature sig = getSignature();
        if (sig == null || path == null)
            return l;
        for (int side = 1; side <= 2; side++) {
            // Side 1 is the input, side 2 the output. A null or other location searches both.
            if (location instanceof Input && side != 1 || location instanceof Output && side != 2)
                continue;
            NSRecord r = side == 1 ? sig.getInput() : sig.getOutput();
            if (r == null)
                continue;
            ItemLocation loc = side == 1 ? new Input() : new Output();
            if (exact) {
                NSRecord base = r;
                String prefix = "";
                // With parentRef, only the first top-level field referring to that document type
                // is searched, and its path is put before the field path. When the side record
                // itself is that reference, the prefix stays empty. With no such reference the
                // side gives no hit.
                if (parentRef != null) {
                    base = null;
                    NSField[] fs = r.getFields();
                    for (int i = 0; i < fs.length && base == null; i++)
                        if (fs[i] instanceof NSRecordRef && ((NSRecordRef) fs[i]).getTargetName() != null
                                && parentRef.equals(((NSRecordRef) fs[i]).getTargetName().getFullName())) {
                            base = ((NSRecordRef) fs[i]).getNSRecord();
                            prefix = fs[i].getPath();
                        }
                    if (base == null && r instanceof NSRecordRef && ((NSRecordRef) r).getTargetName() != null
                            && parentRef.equals(((NSRecordRef) r).getTargetName().getFullName()))
                        base = ((NSRecordRef) r).getNSRecord();
                }
                if (base != null && NSRecordWmPathProcessor.get(base, path) != null)
                    l.add(new Item(loc, ServicePathInfo.current().createPath("signature", side, prefix + path)));
            } else {
                // Not exact: the path is taken as an expression and matched against field names.
                collectMatches(r, pattern(path), loc, side, l, 0);
            }
        }
        return l;
    }

    private static void collectMatches(NSRecord r, Pattern p, ItemLocation loc, int side, List<Item> out, int depth)
    {
        // At most 32 levels below the side record. Record references are not entered, so
        // referenced document types are not searched and cannot loop.
        if (r == null || depth > 32)
            return;
        NSField[] fs = r.getFields();
        for (int i = 0; i < fs.length; i++) {
            // A match is reported with its full field path. Nested records are searched whether or
            // not their parent matched.
            if (fs[i].getName() != null && p.matcher(fs[i].getName()).matches())
                out.add(new Item(loc, ServicePathInfo.current().createPath("signature", side, fs[i].getPath())));
            if (fs[i] instanceof NSRecord && !(fs[i] instanceof NSRecordRef))
                collectMatches((NSRecord) fs[i], p, loc, side, out, depth + 1);
        }
    }

    /**
     * Reads the service keys of node.ndf: type, signature, specification and audit settings.
     */
    public void setNodeValues(Values v)
    {
        super.setNodeValues(v);
        // Null values leave everything as the superclass set it.
        if (v == null)
            return;
        String t = v.getString("svc_type");
        // A missing svc_type keeps the current type; a missing subtype becomes "unknown".
        if (t != null)
            serviceType = NSServiceType.create(t, v.getString("svc_subtype"));
        String spec = v.getString("svc_spec");
        // An empty or missing svc_spec clears any earlier specification.
        specification = (spec == null || spec.length() == 0) ? null : NSName.create(spec);
        IDataCursor c = v.getCursor();
        try {
            // Each is read only when present as a record. Audit settings are loaded into the
            // existing object, not replaced.
            if (c.first("svc_sig") && c.getValue() instanceof IData)
                signature = NSSignature.create(ns, (IData) c.getValue());
            if (c.first("auditsettings") && c.getValue() instanceof IData)
                auditSettings.setFromData((IData) c.getValue());
        } finally {
            c.destroy();
        }
        // The current values are the defaults, so missing keys change nothing.
        auditOption = getInt(v, "auditoption", auditOption);
        inputValidatorOptions = getInt(v, "svc_in_validator_options", inputValidatorOptions);
        outputValidatorOptions = getInt(v, "svc_out_validator_options", outputValidatorOptions);
    }

    public Values getValues()
    {
        Values v = super.getValues();
        if (serviceType != null) {
            v.put("svc_type", serviceType.getType());
            v.put("svc_subtype", serviceType.getSubtype());
        }
        if (specification != null)
            v.put("svc_spec", specification.getFullName());
        // The service's own signature is written, never the one taken from the specification.
        if (signature != null)
            v.put("svc_sig", signature.getValues());
        // Numbers are written as strings, in the form setNodeValues reads back with getInt.
        v.put("auditoption", Integer.toString(auditOption));
        v.put("auditsettings", auditSettings.getAsData());
        v.put("svc_in_validator_options", Integer.toString(inputValidatorOptions));
        v.put("svc_out_validator_options", Integer.toString(outputValidatorOptions));
        return v;
    }
}
