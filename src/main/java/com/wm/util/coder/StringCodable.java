package com.wm.util.coder;

/**
 * An object that the coders write as a single string and rebuild from it.
 */
public interface StringCodable
{
    public String getValue();

    /**
     * On decoding, called on an instance made by its no-argument constructor.
     */
    public void setValue(String value);
}
