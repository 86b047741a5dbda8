package com.wm.util.data;

import com.wm.data.BasicData;
import com.wm.data.IData;

/**
 * An in-memory IData that subclasses give their own kind: the documents it makes for nested
 * entries come from newInstance, so a subclass that overrides it keeps its type throughout.
 */
public class MemData extends BasicData {

    private static final long serialVersionUID = 1L;

    public MemData() {
        super();
    }

    /** A new empty document of this kind. */
    public MemData newInstance() {
        return new MemData();
    }

    /**
     * Routes to newInstance, so a subclass need override only that one method to keep its type.
     */
    protected IData newData() {
        return newInstance();
    }
}
