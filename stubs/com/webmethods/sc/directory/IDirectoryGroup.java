package com.webmethods.sc.directory;

/**
 * Stand-in for a group of the central directory.
 */
public interface IDirectoryGroup extends IDirectoryPrincipal
{
}
