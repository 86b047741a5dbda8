package com.wm.lang.wsdl;

/**
 * What a binding says of one operation: its name and the headers it adds.
 */
public class OperationBindingInfo
{
    private final String name;
    private Signature[] header = new Signature[0];

    public OperationBindingInfo(String name)
    {
        this.name = name;
    }

    public String getName() { return name; }
    public Signature[] getHeader() { return header; }
    /**
     * Null becomes an empty array, so getHeader never returns null.
     */
    public void setHeader(Signature[] h) { header = h == null ? new Signature[0] : h; }
}
