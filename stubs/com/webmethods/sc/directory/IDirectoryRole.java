package com.webmethods.sc.directory;

/**
 * Stand-in for a role of the central directory.
 */
public interface IDirectoryRole extends IDirectoryPrincipal
{
}
