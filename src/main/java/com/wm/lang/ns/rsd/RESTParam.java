package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A parameter of a REST operation or a property of a definition: its name, where it comes
 * from, its type (or the definition it refers to), and whether it is a list and required.
 */
public class RESTParam
{
    private String name;
    private String description;
    /**
     * These defaults only last until the constructor runs, which stores whatever it is given,
     * including null.
     */
    private RESTParamSourceType source = RESTParamSourceType.QUERY;
    private RESTParamType type = RESTParamType.STRING;
    private String referenceDefinition;
    private boolean array;
    private boolean required;

    public RESTParam(String name, RESTParamSourceType source, RESTParamType type, boolean array, boolean required)
    {
        this.name = name;
        this.source = source;
        this.type = type;
        this.array = array;
        this.required = required;
    }

    /**
     * Builds a parameter from its IData form. A missing or empty source means QUERY, and a missing
     * or unknown type means STRING. A source that names no constant makes valueOf throw
     * IllegalArgumentException. Missing array or required flags mean false.
     */
    public static RESTParam create(IData d)
    {
        IDataCursor c = d.getCursor();
        RESTParam p = new RESTParam(IDataUtil.getString(c, "name"),
            RESTParamSourceType.valueOf(def(IDataUtil.getString(c, "source"), "QUERY")),
            RESTParamType.fromString(IDataUtil.getString(c, "type")),
            IDataUtil.getBoolean(c, "array", false), IDataUtil.getBoolean(c, "required", false));
        p.description = IDataUtil.getString(c, "description");
        p.referenceDefinition = IDataUtil.getString(c, "referenceDefinition");
        c.destroy();
        return p;
    }

    private static String def(String s, String d)
    {
        // Upper-cases the value so that "path" matches PATH.
        return s == null || s.length() == 0 ? d : s.toUpperCase();
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("name", name);
        c.insertAfter("description", description);
        c.insertAfter("source", source.name());
        c.insertAfter("type", type.name());
        c.insertAfter("referenceDefinition", referenceDefinition);
        // The flags are stored as the strings "true" and "false".
        c.insertAfter("array", String.valueOf(array));
        c.insertAfter("required", String.valueOf(required));
        c.destroy();
        return d;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String d)
    {
        description = d;
    }

    public RESTParamSourceType getSource()
    {
        return source;
    }

    public RESTParamType getType()
    {
        return type;
    }

    public String getReferenceDefinition()
    {
        return referenceDefinition;
    }

    public void setReferenceDefinition(String ref)
    {
        referenceDefinition = ref;
        // A reference makes the type REFERENCE. Passing null clears the reference but leaves the
        // type as it was.
        if (ref != null)
            type = RESTParamType.REFERENCE;
    }

    public boolean isArray()
    {
        return array;
    }

    public boolean isRequired()
    {
        return required;
    }
}
