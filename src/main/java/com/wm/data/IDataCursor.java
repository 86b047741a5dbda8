package com.wm.data;

/**
 * A position in an IData. A new cursor sits before the first entry; the positioning methods
 * return false when there is no entry to move to. Inserts leave the cursor on the new entry.
 */
public interface IDataCursor
{
    public static final int ERROR_MODE_EXCEPTION = 0;
    public static final int ERROR_MODE_ERROR = 1;

    /**
     * Takes one of the two ERROR_MODE constants above.
     */
    public void setErrorMode(int mode);

    public DataException getLastError();

    public boolean hasMoreErrors();

    public void home();

    public String getKey();

    public void setKey(String key);

    public Object getValue();

    public void setValue(Object value);

    public boolean delete();

    public void insertBefore(String key, Object value);

    public void insertAfter(String key, Object value);

    public IData insertDataBefore(String key);

    public IData insertDataAfter(String key);

    public boolean next();

    /**
     * The keyed forms move to the nearest entry with that key in that direction, returning false
     * when there is none.
     */
    public boolean next(String key);

    public boolean previous();

    public boolean previous(String key);

    public boolean first();

    public boolean first(String key);

    public boolean last();

    public boolean last(String key);

    public boolean hasMoreData();

    /**
     * Every cursor obtained in this code is destroyed once done, in a finally block where the work
     * can throw.
     */
    public void destroy();

    public IDataCursor getCursorClone();
}
