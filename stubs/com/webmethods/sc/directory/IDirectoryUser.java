package com.webmethods.sc.directory;

/**
 * Stand-in for a user of the central directory.
 */
public interface IDirectoryUser extends IDirectoryPrincipal
{
}
