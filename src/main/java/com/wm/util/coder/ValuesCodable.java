package com.wm.util.coder;

import com.wm.util.Values;

/**
 * An object that the coders write as the Values it gives and rebuild from one.
 */
public interface ValuesCodable
{
    public Values getValues();

    /**
     * On decoding, called on an instance made by its no-argument constructor.
     */
    public void setValues(Values values);
}
