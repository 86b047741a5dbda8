package com.wm.data;

/**
 * A cursor that can step into the IData held by the current entry and back out of it.
 */
public interface IDataTreeCursor extends IDataCursor
{
    /**
     * Both return false when there is nothing to step into or out of.
     */
    public boolean down();

    public boolean up();
}
