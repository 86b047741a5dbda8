package com.wm.data;

import com.wm.util.StringComposer;

/**
 * Formats a document as readable text, one "key = value" line per entry with nested documents
 * and arrays indented.
 */
public class IDataFormatter
{
    public IDataFormatter()
    {
    }

    public String format(IData data)
    {
        // A null document formats as the empty string.
        return data == null ? "" : StringComposer.toString(data);
    }
}
