package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.util.data.MemData;
import com.wm.util.data.Objects;

/**
 * IData implementation provided to return to the caller.
 * @see com.wm.data
 */
public class JDBCBasicData extends MemData {
    /**
     *  Static instance creator
     * @return {@link IData}
     */
    public static IData create() {
        return new JDBCBasicData();
    }

    /**
     * It always returns one of our own kind.
     */
    public MemData newInstance() {
        // Keeps copies made through MemData of this same subclass.
        return new JDBCBasicData();
    }

    @Override
    public boolean equals(Object that) {
        // Accepts any IData, not only JDBCBasicData, and compares content through dataCompare
        // rather than by identity.
        if (!(that instanceof IData)) {
            return false;
        }
    
        return Objects.dataCompare(this, (IData) that);
    }

}
