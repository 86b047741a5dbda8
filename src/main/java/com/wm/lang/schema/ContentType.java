package com.wm.lang.schema;

/**
 * The content type of a field: a simple type (text with constraints) or a complex type.
 * validate checks a value and records any error in the workspace.
 */
public abstract class ContentType implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The values getType returns; SimpleType returns TYPE_SIMPLE.
     */
    public static final int TYPE_SIMPLE = 1;
    public static final int TYPE_COMPLEX = 2;

    public abstract int getType();

    /**
     * Checks a value against this type; returns true when it is valid, otherwise records the
     * error in the workspace (when there is one) and returns false.
     */
    public abstract boolean validate(String value, XmlDataWorkspace ws);
}
