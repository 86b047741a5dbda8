package com.wm.lang.ns.rsd;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * What a REST descriptor's API is: its title, description and version.
 */
public class RESTApplicationInfo
{
    private String title;
    private String description;
    /**
     * "1.0" stays when the data is null or has no appVersion.
     */
    private String appVersion = "1.0";

    public static RESTApplicationInfo create(IData d)
    {
        RESTApplicationInfo a = new RESTApplicationInfo();
        // Null data gives no title, no description and version "1.0".
        if (d == null)
            return a;
        IDataCursor c = d.getCursor();
        a.title = IDataUtil.getString(c, "title");
        a.description = IDataUtil.getString(c, "description");
        String v = IDataUtil.getString(c, "appVersion");
        if (v != null)
            a.appVersion = v;
        c.destroy();
        return a;
    }

    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("title", title);
        c.insertAfter("description", description);
        // All three keys are always written, so create reads them back in the same places.
        c.insertAfter("appVersion", appVersion);
        c.destroy();
        return d;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String t)
    {
        title = t;
    }

    public String getDescription()
    {
        return description;
    }

    public String getAppVersion()
    {
        return appVersion;
    }
}
