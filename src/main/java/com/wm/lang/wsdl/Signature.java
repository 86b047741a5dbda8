package com.wm.lang.wsdl;

/**
 * An input, output, fault or header of a WSDL operation: the message it carries.
 */
public class Signature
{
    private final String name;
    private final Message message;

    /**
     * Name and message are fixed at construction; either may be null.
     */
    public Signature(String name, Message message)
    {
        this.name = name;
        this.message = message;
    }

    public String getName()
    {
        return name;
    }

    public Message getMessage()
    {
        return message;
    }
}
