package com.webmethods.sc.directory;

/**
 * Stand-in for one directory service (user source) of the central directory.
 */
public interface IDirectoryService
{
    String getID();

    String getName();
}
