package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A response of a REST operation: its status code, description, and whether it carries the
 * operation's output.
 */
public class RESTResponse
{
    /**
     * The status code stays text as read; it is never parsed as a number.
     */
    private final String statusCode;
    private final String description;
    private final boolean returnOutput;

    public RESTResponse(String statusCode, String description, boolean returnOutput)
    {
        this.statusCode = statusCode;
        this.description = description;
        this.returnOutput = returnOutput;
    }

    /**
     * Reads a response from its IData form. A missing returnOutput flag means false.
     */
    public static RESTResponse create(IData d)
    {
        IDataCursor c = d.getCursor();
        RESTResponse r = new RESTResponse(IDataUtil.getString(c, "statusCode"), IDataUtil.getString(c, "description"),
            IDataUtil.getBoolean(c, "returnOutput", false));
        c.destroy();
        return r;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("statusCode", statusCode);
        c.insertAfter("description", description);
        // Stored as the string "true" or "false".
        c.insertAfter("returnOutput", String.valueOf(returnOutput));
        c.destroy();
        return d;
    }

    public String getStatusCode()
    {
        return statusCode;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean returnOutput()
    {
        return returnOutput;
    }
}
