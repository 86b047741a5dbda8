package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A field of a document type or signature: a name, a type (string, record, object, record
 * reference, field reference) and a dimension (scalar, list, table), with the constraints the
 * schema layer gives it. A field held on its own in the namespace is a node of type
 * <code>field</code>.
 */
public class NSField extends NSNode
{
    /**
     * The node type of a field held on its own in the namespace.
     */
    public static final NSType TYPE = NSType.create("field");

    public static final int FIELD_UNKNOWN = 0;
    public static final int FIELD_STRING = 1;
    public static final int FIELD_RECORD = 2;
    public static final int FIELD_OBJECT = 3;
    public static final int FIELD_RECREF = 4;
    public static final int FIELD_FIELDREF = 5;

    public static final int DIM_SCALAR = 0;
    public static final int DIM_ARRAY = 1;
    public static final int DIM_TABLE = 2;

    /** Processing of wildcard content: validate strictly, laxly, or skip it. */
    public static final int PC_STRICT = 1;
    public static final int PC_LAX = 2;
    public static final int PC_SKIP = 3;

    /** Roles a field plays in the XML it was made from. */
    public static final Byte ROLE_NONE = Byte.valueOf((byte) 0);
    public static final Byte ROLE_ELEMENT = Byte.valueOf((byte) 1);
    public static final Byte ROLE_ATTRIBUTE = Byte.valueOf((byte) 2);
    public static final Byte ROLE_ANY = Byte.valueOf((byte) 8);
    public static final Byte ROLE_ANYATTRIBUTE = Byte.valueOf((byte) 9);

    /**
     * Indexed by the FIELD_* values, so the order here has to follow those constants;
     * typeFromString returns the index found.
     */
    static final String[] TYPE_NAMES = { "unknown", "string", "record", "object", "recref", "fieldref" };

    protected String name;
    protected int type = FIELD_STRING;
    protected int dim = DIM_SCALAR;
    protected boolean optional;
    /**
     * Nillable unless the definition says otherwise; setValues uses the same default.
     */
    protected boolean nillable = true;
    protected boolean xml;
    protected boolean global;
    protected byte role;
    protected int javaWrapperType;
    /**
     * One occurrence by default; getValues writes min and max only when they differ from 1.
     */
    protected int min = 1;
    protected int max = 1;
    protected int processContents = PC_STRICT;
    protected String displayName;
    protected String[] stringOptions;
    protected String defaultValue;
    protected String fixedValue;
    protected String substitutionGroupParents;
    protected String anyNamespaces;
    protected String docTypeDomain;
    protected QName schemaTypeName;
    protected QName declaredSchemaType;
    protected ContentType contentType;
    protected NSRecord parent;

    protected NSField()
    {
        super();
        // This constructor takes no namespace, so the node type is set here directly.
        nodeType = TYPE;
    }

    public NSField(Namespace ns)
    {
        super(ns, null, TYPE);
    }

    public NSField(Namespace ns, String name, int type, int dim)
    {
        super(ns, null, TYPE);
        this.name = name;
        this.type = type;
        this.dim = dim;
    }

    /**
     * A field from its definition: a record or reference definition gives the matching subclass.
     */
    public static NSField createField(Namespace ns, Values v)
    {
        if (v == null)
            return null;
        // An unknown type name gives FIELD_UNKNOWN and so a plain NSField.
        int t = typeFromString(v.getString("field_type"));
        NSField f;
        if (t == FIELD_RECORD)
            f = new NSRecord(ns);
        else if (t == FIELD_RECREF)
            f = new NSRecordRef(ns);
        else if (t == FIELD_FIELDREF)
            f = new NSFieldRef(ns);
        else
            f = new NSField(ns);
        // Called on the object already made, so a subclass's own setValues reads its part of the
        // definition.
        f.setValues(v);
        return f;
    }

    static int typeFromString(String s)
    {
        // A definition without a type is a string field.
        if (s == null)
            return FIELD_STRING;
        for (int i = 0; i < TYPE_NAMES.length; i++)
            if (TYPE_NAMES[i].equalsIgnoreCase(s))
                return i;
        // A type may also be given as its number, e.g. "2" for FIELD_RECORD; a number is returned
        // as it is.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return FIELD_UNKNOWN;
        }
    }

    static String typeToString(int t)
    {
        // A type outside the table is written as "unknown".
        return (t >= 0 && t < TYPE_NAMES.length) ? TYPE_NAMES[t] : TYPE_NAMES[0];
    }

    /**
     * Reads the field's own settings from its definition.
     */
    public void setValues(IData v)
    {
        if (v == null)
            return;
        // Every setting is reset: a key missing from v gives the default shown here, not the
        // field's current value.
        name = getString(v, "field_name");
        type = typeFromString(getString(v, "field_type"));
        dim = getInt(v, "field_dim", DIM_SCALAR);
        optional = getBool(v, "field_opt", false);
        nillable = getBool(v, "nillable", true);
        xml = getBool(v, "field_is_xml_content", false);
        global = getBool(v, "field_global", false);
        // The role is kept as a byte.
        role = (byte) getInt(v, "role", 0);
        javaWrapperType = getInt(v, "wrapper_type", 0);
        min = getInt(v, "field_min", 1);
        max = getInt(v, "field_max", 1);
        processContents = getInt(v, "process_contents", PC_STRICT);
        displayName = getString(v, "field_display_name");
        defaultValue = getString(v, "field_default");
        fixedValue = getString(v, "field_fixed");
        substitutionGroupParents = getString(v, "substitution_group_parents");
        anyNamespaces = getString(v, "any_namespaces");
        docTypeDomain = getString(v, "doctype_domain");
        String c = getString(v, "node_comment");
        // The comment is replaced only when the definition has one.
        if (c != null)
            comment = c;
        String st = getString(v, "field_schema_type");
        schemaTypeName = st == null ? null : QName.create(st);
        String dt = getString(v, "field_declared_type");
        declaredSchemaType = dt == null ? null : QName.create(dt);
        IDataCursor cur = v.getCursor();
        try {
            if (cur.first("field_options")) {
                Object o = cur.getValue();
                // Options and content type are taken only when the value has the expected class;
                // otherwise the current ones stay.
                if (o instanceof String[])
                    stringOptions = (String[]) o;
            }
            if (cur.first("field_content_type")) {
                Object o = cur.getValue();
                if (o instanceof ContentType)
                    contentType = (ContentType) o;
            }
        } finally {
            cur.destroy();
        }
    }

    /**
     * The field's definition, as node.ndf holds it.
     */
    public Values getValues()
    {
        Values v = new Values();
        v.put("node_type", TYPE.getValue());
        if (nsName != null)
            v.put("node_nsName", nsName.getFullName());
        if (comment != null)
            v.put("node_comment", comment);
        // Name, type, dimension, optional and nillable are always written; the rest only when they
        // differ from setValues' defaults, so reading back gives the same settings.
        v.put("field_name", name);
        v.put("field_type", typeToString(type));
        v.put("field_dim", Integer.toString(dim));
        v.put("field_opt", String.valueOf(optional));
        v.put("nillable", String.valueOf(nillable));
        if (xml)
            v.put("field_is_xml_content", "true");
        if (global)
            v.put("field_global", "true");
        if (role != 0)
            v.put("role", Byte.toString(role));
        if (javaWrapperType != 0)
            v.put("wrapper_type", Integer.toString(javaWrapperType));
        if (min != 1)
            v.put("field_min", Integer.toString(min));
        if (max != 1)
            v.put("field_max", Integer.toString(max));
        if (processContents != PC_STRICT)
            v.put("process_contents", Integer.toString(processContents));
        if (displayName != null)
            v.put("field_display_name", displayName);
        if (defaultValue != null)
            v.put("field_default", defaultValue);
        if (fixedValue != null)
            v.put("field_fixed", fixedValue);
        if (substitutionGroupParents != null)
            v.put("substitution_group_parents", substitutionGroupParents);
        if (anyNamespaces != null)
            v.put("any_namespaces", anyNamespaces);
        if (docTypeDomain != null)
            v.put("doctype_domain", docTypeDomain);
        if (schemaTypeName != null)
            v.put("field_schema_type", schemaTypeName.toString());
        if (declaredSchemaType != null)
            v.put("field_declared_type", declaredSchemaType.toString());
        if (stringOptions != null)
            v.put("field_options", stringOptions);
        if (contentType != null)
            v.put("field_content_type", contentType);
        return v;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The name without any namespace prefix or "{n}" qualifier. */
    public String getPartialName()
    {
        String n = name;
        if (n == null)
            return null;
        // E.g. "{a}b:c" gives "c", and "b:c" gives "c"; a "{" without a closing "}" is left in
        // place.
        if (n.startsWith("{")) {
            int e = n.indexOf('}');
            if (e > 0)
                n = n.substring(e + 1);
        }
        int colon = n.indexOf(':');
        return colon >= 0 ? n.substring(colon + 1) : n;
    }

    public String getDisplayName()
    {
        // Falls back to the field name when no display name is set.
        return displayName != null ? displayName : name;
    }

    public int getType()
    {
        return type;
    }

    public int getDimensions()
    {
        return dim;
    }

    public void setDimensions(int dim)
    {
        this.dim = dim;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
        // Keeps min in step: optional sets it to 0, and required raises 0 to 1 but keeps a larger
        // min.
        if (optional)
            min = 0;
        else if (min == 0)
            min = 1;
    }

    public boolean isNillable()
    {
        return nillable;
    }

    public void setNillable(boolean nillable)
    {
        this.nillable = nillable;
    }

    public boolean isXml()
    {
        return xml;
    }

    public void setXml(boolean xml)
    {
        this.xml = xml;
    }

    public boolean isGlobal()
    {
        return global;
    }

    public void setGlobal(boolean global)
    {
        this.global = global;
    }

    public byte role()
    {
        return role;
    }

    public void setRole(byte role)
    {
        this.role = role;
    }

    public int getJavaWrapperType()
    {
        return javaWrapperType;
    }

    public void setJavaWrapperType(int t)
    {
        javaWrapperType = t;
    }

    /** The fewest occurrences the field may have (0 when optional). */
    public int getMin()
    {
        // Optional overrides a stored min, so an optional field always reports 0.
        return optional ? 0 : min;
    }

    /** The most occurrences the field may have; -1 for unbounded, and for lists by default. */
    public int getMax()
    {
        // A list or table whose max is still the default 1 is read as unbounded, -1.
        if (dim != DIM_SCALAR && max == 1)
            return -1;
        return max;
    }

    /** How wildcard content in this field is processed: PC_STRICT, PC_LAX or PC_SKIP. */
    public int process()
    {
        return processContents;
    }

    /**
     * For a wildcard field, whether an item in namespace <code>ns</code> is allowed: "##any" or
     * no list allows all, "##other" all but the field's own, otherwise the list given.
     */
    public boolean isAny(String ns)
    {
        if (anyNamespaces == null || anyNamespaces.length() == 0 || anyNamespaces.equals("##any"))
            return true;
        // A blank-separated list, e.g. "##local a" allows items with no namespace and items in
        // namespace "a".
        String[] l = anyNamespaces.trim().split("\\s+");
        for (int i = 0; i < l.length; i++) {
            String a = l[i];
            if (a.equals("##any"))
                return true;
            if (a.equals("##local") && (ns == null || ns.length() == 0))
                return true;
            // "##other" accepts any namespace that is not empty.
            if (a.equals("##other") && ns != null && ns.length() > 0)
                return true;
            if (ns != null && a.equals(ns))
                return true;
        }
        return false;
    }

    public String[] getStringOptions()
    {
        return stringOptions;
    }

    public void setStringOptions(String[] opts)
    {
        stringOptions = opts;
    }

    public String getSchemaDefaultValue()
    {
        return defaultValue;
    }

    public String getSchemaFixedValue()
    {
        return fixedValue;
    }

    public String getSubstitutionGroupParents()
    {
        return substitutionGroupParents;
    }

    public String getDocTypeDomain()
    {
        // A field without its own domain takes its parent record's.
        if (docTypeDomain == null && parent != null)
            return parent.getDocTypeDomain();
        return docTypeDomain;
    }

    public QName getSchemaTypeName()
    {
        return schemaTypeName;
    }

    public QName getDeclaredSchemaType()
    {
        return declaredSchemaType;
    }

    public ContentType getContentType()
    {
        return contentType;
    }

    public void setContentType(SimpleType t)
    {
        contentType = t;
    }

    public NSRecord getParentRecord()
    {
        return parent;
    }

    public void setParent(NSRecord parent)
    {
        this.parent = parent;
    }

    /**
     * The field's path from the outermost record, e.g. <code>/doc;2;0/name;1;0</code>.
     */
    public String getPath()
    {
        // E.g. a string scalar "name" in a record scalar "doc" gives "/doc;2;0/name;1;0".
        String own = getPath(name, type, dim);
        // the outermost record (a document type or signature) is not part of the path
        if (parent == null || parent.getParentRecord() == null)
            return own;
        return parent.getPath() + own;
    }

    /**
     * The path element of one field: <code>/name;type;dim</code>.
     */
    public static String getPath(String name, int type, int dim)
    {
        return "/" + name + ";" + type + ";" + dim;
    }

    /**
     * The path element of a document reference field: <code>/name;type;dim;folder:doc</code>.
     */
    public static String getPath(String name, int type, int dim, NSName target)
    {
        // Without a target this is the same as the three-argument form.
        return getPath(name, type, dim) + (target == null ? "" : ";" + target.getFullName());
    }

    public String toString()
    {
        // A field without a name falls back to NSNode's text.
        return name != null ? name : super.toString();
    }
}
