package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Coder of the JSON content type: Values written and read as JSON the way IDataJSONCoder
 * does it, nested objects reading back as Values.
 */
public class JSONCoder extends Coder
{
    private final IDataJSONCoder json = new IDataJSONCoder();

    public JSONCoder()
    {
        // In this mode nested documents and arrays of them come back as Values.
        json.valuesMode = true;
    }

    public void setPrettyPrint(boolean prettyPrint)
    {
        json.setPrettyPrint(prettyPrint);
    }

    public void setEncoding(IDataJSONCoder.JSON_ENCODING encoding)
    {
        json.setEncoding(encoding);
    }

    public String getContentType()
    {
        return "application/json";
    }

    public void encode(OutputStream os, Values values) throws IOException
    {
        // The stream is flushed but left open for the caller.
        json.encode(os, values);
    }

    public Values decode(InputStream is) throws IOException
    {
        return Values.use(json.decode(is));
    }
}
