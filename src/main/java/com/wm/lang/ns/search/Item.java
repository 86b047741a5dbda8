package com.wm.lang.ns.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search hit or refactored place: where in the node it is and the path to it, with the
 * outcome of any change made there.
 */
public class Item
{
    private final ItemLocation location;
    private final String path;
    private final List<Info> infos = new ArrayList<Info>();

    public Item(ItemLocation location, String path)
    {
        this.location = location;
        this.path = path;
    }

    public ItemLocation getLocation()
    {
        return location;
    }

    public String getPath()
    {
        return path;
    }

    public void addItemInfo(Info info)
    {
        // A null outcome is dropped.
        if (info != null)
            infos.add(info);
    }

    public List<Info> getItemInfos()
    {
        // The live list, not a copy.
        return infos;
    }

    public String toString()
    {
        // E.g. "flow:a/b [REFACTORED_OK]". The outcome list is left out when it is empty.
        return location + ":" + path + (infos.isEmpty() ? "" : " " + infos);
    }
}
