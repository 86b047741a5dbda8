package com.wm.lang.ns;

/**
 * A use of one namespace node by another: the name of the node used, and the path within
 * the using node where the use is (a signature field, a flow step...).
 */
public class NSReference
{
    /**
     * Shared empty result for nodes that use nothing, so no empty array is made per call.
     */
    public static final NSReference[] REFERENCE_NONE = new NSReference[0];

    private final NSName reference;
    private final String path;

    public NSReference(NSName reference, String path)
    {
        this.reference = reference;
        this.path = path;
    }

    /** The name of the node used. */
    public NSName getReference()
    {
        return reference;
    }

    public String getPath()
    {
        return path;
    }

    public String toString()
    {
        // The path is appended after " @ " only when there is one.
        return reference + (path == null ? "" : " @ " + path);
    }
}
