package com.wm.util.coder;

/**
 * An object that the coders write as a set of named values and rebuild value by value.
 */
public interface Codable
{
    /**
     * The keys written for this object; each value is fetched with getValue.
     */
    public String[] getValueKeys();

    public Object getValue(String key);

    public void setValue(String key, Object value);
}
