package com.wm.lang.ns.rsd;

/**
 * The data type of a REST parameter, as a JSON schema type and format; REFERENCE refers to a
 * definition.
 */
public enum RESTParamType
{
    /**
     * INTEGER and LONG share the type "integer" and differ only by format, as FLOAT and DOUBLE do.
     */
    STRING("string", null), INTEGER("integer", "int32"), LONG("integer", "int64"), FLOAT("number", "float"),
    DOUBLE("number", "double"), BOOLEAN("boolean", null), DATE("string", "date"), DATETIME("string", "date-time"),
    OBJECT("object", null), REFERENCE("ref", null);

    private final String type;
    private final String format;

    RESTParamType(String type, String format)
    {
        this.type = type;
        this.format = format;
    }

    public String getType()
    {
        return type;
    }

    public String getFormat()
    {
        return format;
    }

    /**
     * Compares names ignoring case. Null or an unknown name gives STRING, never null.
     */
    public static RESTParamType fromString(String s)
    {
        if (s != null)
            for (RESTParamType t : values())
                if (t.name().equalsIgnoreCase(s))
                    return t;
        return STRING;
    }
}
