package com.wm.util.coder;

import com.wm.data.IData;

/**
 * An object that the coders write as the IData it gives and rebuild from one.
 */
public interface IDataCodable
{
    /**
     * The coders write this document in place of the object; setIData receives the document read
     * back.
     */
    public IData getIData();

    public void setIData(IData data);
}
