package com.wm.lang.ns.search;

import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;

import java.util.Collection;

/**
 * A field path search running through a flow: the path looked for, where hits go, and the
 * service's signature and namespace for resolving document references.
 */
public class SearchData
{
    /**
     * Not final: setSearchPath lets the path change as the search moves through the flow.
     */
    private String searchPath;
    private final Collection<Item> results;
    private final NSSignature signature;
    private final Namespace namespace;

    public SearchData(String searchPath, Collection<Item> results, NSSignature signature, Namespace namespace)
    {
        this.searchPath = searchPath;
        // Hits are added to the caller's own collection, which is stored as given rather than
        // copied.
        this.results = results;
        this.signature = signature;
        this.namespace = namespace;
    }

    public String getSearchPath()
    {
        return searchPath;
    }

    public void setSearchPath(String p)
    {
        searchPath = p;
    }

    public Collection<Item> getResults()
    {
        return results;
    }

    public NSSignature getSignature()
    {
        return signature;
    }

    public Namespace getNamespace()
    {
        return namespace;
    }
}
