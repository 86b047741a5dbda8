package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of output encoders by name, through which templates reach the encoder that is
 * installed.
 */
public class EncoderProxy
{
    private static final EncoderProxy instance = new EncoderProxy();

    private final ConcurrentHashMap<String, ITemplateEncoder> encoders = new ConcurrentHashMap<String, ITemplateEncoder>();

    private EncoderProxy()
    {
    }

    public static EncoderProxy getInstance()
    {
        return instance;
    }

    public void setEncoder(String name, ITemplateEncoder encoder)
    {
        // ConcurrentHashMap takes no null key, so a null name throws here; a null encoder removes
        // the entry.
        if (encoder == null)
            encoders.remove(name);
        else
            encoders.put(name, encoder);
    }

    /** The encoder of that name, or null. */
    public ITemplateEncoder getEncoder(String name)
    {
        // A null name is answered here because get(null) would throw.
        return name == null ? null : encoders.get(name);
    }
}
