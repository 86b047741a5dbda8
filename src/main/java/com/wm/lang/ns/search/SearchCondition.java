package com.wm.lang.ns.search;

/**
 * What to search for: a string, whether it names nodes, fields or both, and for a path
 * search the original path the search began from.
 */
public class SearchCondition
{
    /** What the search string names. */
    public enum SearchStringType { NODE, FIELD, BOTH }

    private final String searchString;
    private final SearchStringType searchStringType;
    /**
     * Holds the path for a path search. Other searches pass whatever the caller chooses.
     */
    private final String originalPath;

    /**
     * Stores the arguments as given without checks, so a null argument is kept and returned by its
     * getter.
     */
    public SearchCondition(String searchString, SearchStringType type, String originalPath)
    {
        this.searchString = searchString;
        this.searchStringType = type;
        this.originalPath = originalPath;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public SearchStringType getSearchStringType()
    {
        return searchStringType;
    }

    public String getOriginalPath()
    {
        return originalPath;
    }
}
