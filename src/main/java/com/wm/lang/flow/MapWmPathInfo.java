package com.wm.lang.flow;

import com.wm.lang.ns.WmPathInfo;

/**
 * The field path of a map step (a copy's from or to, a set's or drop's field).
 */
public class MapWmPathInfo extends WmPathInfo
{
    /**
     * Parsing is entirely WmPathInfo's; this type adds nothing to it.
     */
    public MapWmPathInfo(String path)
    {
        super(path);
    }
}
