package com.wm.lang.ns.search;

import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The hits of a search in one node.
 */
public class SearchResult
{
    private final NSName nodeName;
    private final List<Item> items = new ArrayList<Item>();

    public SearchResult(NSName nodeName)
    {
        this.nodeName = nodeName;
    }

    public NSName getNodeName()
    {
        return nodeName;
    }

    public void addResult(Collection<Item> result)
    {
        // Null adds nothing. The items are appended in order after any earlier ones.
        if (result != null)
            items.addAll(result);
    }

    public List<Item> getItems()
    {
        // The live list, not a copy.
        return items;
    }
}
