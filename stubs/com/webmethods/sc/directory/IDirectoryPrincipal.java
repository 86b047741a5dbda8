package com.webmethods.sc.directory;

/**
 * Stand-in for a principal (user, group or role) of the central directory.
 */
public interface IDirectoryPrincipal
{
    int TYPE_USER = 0;
    int TYPE_GROUP = 1;
    int TYPE_ROLE = 2;

    String getID();

    String getName();

    String getDN();

    int getType();

    /** The directory the principal comes from; null for roles of no directory. */
    IDirectoryService getDirectoryService();
}
