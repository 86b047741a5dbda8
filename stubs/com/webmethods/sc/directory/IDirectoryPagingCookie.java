package com.webmethods.sc.directory;

/**
 * Stand-in for the paging state of a directory search: the page size and where
 * the next page starts.
 */
public interface IDirectoryPagingCookie
{
    /** @param pageSize the most results per page; -1 or 0 for no limit */
    void setPageSize(int pageSize);

    int getPageSize();

    String getDirectoryID();
}
