package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.ns.NSName;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A simple type: a built-in XML Schema type, or one derived from another by restriction
 * (enumeration, pattern, length and range facets). A proxy names a type by QName without
 * its definition, which is looked up among the built-ins when a value is checked.
 */
public class SimpleType extends ContentType
{
    private static final long serialVersionUID = 1L;

    protected QName qname;
    protected String sourceName;
    protected SimpleType base;
    protected BuiltIns.Checker checker;
    protected boolean proxy;
    protected NSName owner;
    protected NSName targetOwnerName;
    protected List<String> enumeration;
    protected List<Pattern> patterns;
    /**
     * -1 means no bound on the length.
     */
    protected int minLength = -1;
    protected int maxLength = -1;
    /**
     * The range bounds are decimal text, parsed with BigDecimal only when a value is checked.
     */
    protected String minInclusive;
    protected String maxInclusive;

    public SimpleType(QName qname, SimpleType base)
    {
        this.qname = qname;
        this.base = base;
        // The type starts with its own local name as its source name. getSourceName walks derived
        // types back to their built-in.
        this.sourceName = qname == null ? null : String.valueOf(qname.getLocalName());
    }

    /** A built-in type, checked by the given lexical check. */
    public SimpleType(QName qname, BuiltIns.Checker checker)
    {
        this.qname = qname;
        this.checker = checker;
        this.sourceName = qname == null ? null : String.valueOf(qname.getLocalName());
    }

    /** A proxy: a reference by name to a type whose definition is elsewhere. */
    public static SimpleType createProxy(QName qname)
    {
        // The cast picks the derived-type constructor. A proxy has neither base nor checker.
        SimpleType t = new SimpleType(qname, (SimpleType) null);
        t.proxy = true;
        return t;
    }

    public int getType()
    {
        return TYPE_SIMPLE;
    }

    public String getName()
    {
        return qname == null ? null : qname.toString();
    }

    public QName getQName()
    {
        return qname;
    }

    /** The name of the built-in type this type is ultimately derived from. */
    public String getSourceName()
    {
        // Follows base links until a type has its own checker or has no base.
        SimpleType t = this;
        while (t.base != null && t.checker == null)
            t = t.base;
        // A proxy at the end is looked up among the current built-ins. If the name is not a
        // built-in, the proxy's own name is used.
        if (t.proxy && t.checker == null) {
            SimpleType b = t.qname == null ? null : BuiltIns.current().get(t.qname);
            if (b != null)
                return b.sourceName;
        }
        return t.sourceName;
    }

    public boolean isProxy()
    {
        return proxy;
    }

    public NSName getOwner()
    {
        return owner;
    }

    public void setOwner(NSName owner)
    {
        this.owner = owner;
    }

    /** The node that declares the type a proxy refers to (for a type with no namespace). */
    public NSName getTargetOwnerName()
    {
        return targetOwnerName;
    }

    public void setTargetOwnerName(NSName n)
    {
        targetOwnerName = n;
    }

    public SimpleType getBaseType()
    {
        return base;
    }

    /** The QNames of this type and every type it derives from, nearest first. */
    public HashSet getTypeHeirarchy()
    {
        // Types without a QName add nothing.
        HashSet set = new HashSet();
        for (SimpleType t = this; t != null; t = t.base)
            if (t.qname != null)
                set.add(t.qname);
        return set;
    }

    public void addEnumeration(String v)
    {
        if (enumeration == null)
            enumeration = new ArrayList<String>();
        // Duplicates are kept, which does not change the result of contains.
        enumeration.add(v);
    }

    public void addPattern(String regex)
    {
        if (patterns == null)
            patterns = new ArrayList<Pattern>();
        // The pattern is compiled now, so an invalid regex throws PatternSyntaxException here
        // rather than during validation.
        patterns.add(Pattern.compile(regex));
    }

    public void setLengths(int min, int max)
    {
        // Pass -1 for either bound to leave it open.
        minLength = min;
        maxLength = max;
    }

    public void setRange(String minInclusive, String maxInclusive)
    {
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    /** A copy of this type with the same facets, to be owned by another node. */
    public SimpleType copy()
    {
        // The base, QName and compiled Pattern objects are shared. Only the enumeration and
        // pattern lists are new, so adding a facet to the copy leaves this type unchanged.
        SimpleType t = new SimpleType(qname, base);
        t.sourceName = sourceName;
        t.checker = checker;
        t.proxy = proxy;
        t.owner = owner;
        t.targetOwnerName = targetOwnerName;
        t.enumeration = enumeration == null ? null : new ArrayList<String>(enumeration);
        t.patterns = patterns == null ? null : new ArrayList<Pattern>(patterns);
        t.minLength = minLength;
        t.maxLength = maxLength;
        t.minInclusive = minInclusive;
        t.maxInclusive = maxInclusive;
        return t;
    }

    public boolean validate(String value, XmlDataWorkspace ws)
    {
        // Errors go to the workspace under code VV-004. Without a workspace, only the returned
        // boolean reports them.
        String err = check(value);
        if (err != null && ws != null)
            ws.addError("VV-004", err);
        return err == null;
    }

    /** Returns null when the value is valid for this type, otherwise why it is not. */
    protected String check(String value)
    {
        // A null value passes every facet.
        if (value == null)
            return null;
        // A proxy without its own definition is checked as the current built-in of its name. A
        // name with no built-in accepts every value.
        if (proxy && checker == null && base == null) {
            SimpleType b = qname == null ? null : BuiltIns.current().get(qname);
            return b == null ? null : b.check(value);
        }
        // The base is checked first, so a derived type can only narrow what its base accepts.
        if (base != null) {
            String e = base.check(value);
            if (e != null)
                return e;
        }
        if (checker != null && !checker.isValid(value))
            return "Value [" + value + "] is not a valid " + sourceName;
        if (enumeration != null && !enumeration.contains(value))
            return "Value [" + value + "] is not one of the allowed values " + enumeration;
        // The patterns are alternatives: one whole-value match is enough.
        if (patterns != null) {
            boolean any = false;
            for (Pattern p : patterns)
                if (p.matcher(value).matches())
                    any = true;
            if (!any)
                return "Value [" + value + "] does not match the pattern of " + getName();
        }
        // Length counts chars as String.length does.
        if (minLength >= 0 && value.length() < minLength)
            return "Value [" + value + "] is shorter than " + minLength;
        if (maxLength >= 0 && value.length() > maxLength)
            return "Value [" + value + "] is longer than " + maxLength;
        // Bounds compare the trimmed value as a decimal, so "10.0" equals 10 and " 5" counts as 5.
        // Text that is not a number fails.
        if (minInclusive != null || maxInclusive != null) {
            try {
                java.math.BigDecimal d = new java.math.BigDecimal(value.trim());
                if (minInclusive != null && d.compareTo(new java.math.BigDecimal(minInclusive)) < 0)
                    return "Value [" + value + "] is less than " + minInclusive;
                if (maxInclusive != null && d.compareTo(new java.math.BigDecimal(maxInclusive)) > 0)
                    return "Value [" + value + "] is greater than " + maxInclusive;
            } catch (NumberFormatException e) {
                return "Value [" + value + "] is not a number";
            }
        }
        return null;
    }

    public String toString()
    {
        return getName();
    }
}
