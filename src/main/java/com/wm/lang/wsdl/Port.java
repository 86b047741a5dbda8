package com.wm.lang.wsdl;

/**
 * A WSDL port: a binding at an address.
 */
public class Port
{
    private final String name;
    private final Binding binding;
    private final String address;

    /**
     * All three values are fixed at construction, and none is checked for null.
     */
    public Port(String name, Binding binding, String address)
    {
        this.name = name;
        this.binding = binding;
        this.address = address;
    }

    public String getName() { return name; }
    public Binding getBinding() { return binding; }
    public String getAddress() { return address; }
}
