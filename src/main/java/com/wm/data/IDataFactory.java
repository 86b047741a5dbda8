package com.wm.data;

/**
 * Creates documents of the default IData implementation.
 */
public class IDataFactory
{
    public static IData create()
    {
        return new BasicData();
    }

    public static IData create(int size)
    {
        return new BasicData(size);
    }

    /** A document holding the given key/value pairs ({key, value} rows) in order. */
    public static IData create(Object[][] pairs)
    {
        IData d = new BasicData(pairs == null ? 8 : pairs.length + 1);
        if (pairs != null) {
            IDataCursor c = d.getCursor();
            // Null and empty rows are skipped and a one-element row gets a null value;
            // String.valueOf turns a null key into "null".
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i] != null && pairs[i].length > 0)
                    c.insertAfter(String.valueOf(pairs[i][0]), pairs[i].length > 1 ? pairs[i][1] : null);
            c.destroy();
        }
        return d;
    }
}
