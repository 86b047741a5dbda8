package com.wm.data;

/**
 * An object that can give its state as an IData and take it back from one.
 */
public interface IDataPortable
{
    /**
     * IDataUtil.toIData calls this to read such an object as a document.
     */
    public IData getAsData();

    public void setFromData(IData data);
}
