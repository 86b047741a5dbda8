package com.webmethods.sc.directory;

/**
 * Stand-in for a directory search: principals whose name (or, where asked, DN)
 * contains the search text, ignoring case; a null text matches all.
 */
public class DirectorySearchQuery
{
    private final String searchString;
    private final int maxResults;
    private final String[] attributes;

    /**
     * @param searchString the text to find; null for all
     * @param maxResults the most results; 0 or less for no limit
     * @param attributes the attributes to search in ("name", "dn"); null for the name
     */
    public DirectorySearchQuery(String searchString, int maxResults, String[] attributes)
    {
        this.searchString = searchString;
        this.maxResults = maxResults;
        this.attributes = attributes == null ? new String[] { "name" } : attributes.clone();
    }

    public String getSearchString()
    {
        return searchString;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public String[] getAttributes()
    {
        return attributes.clone();
    }
}
