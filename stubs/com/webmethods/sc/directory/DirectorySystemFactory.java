package com.webmethods.sc.directory;

import com.webmethods.sc.directory.impl.JdbcDirectorySystem;
import com.webmethods.sc.mws.MWSLibrary;

/**
 * Stand-in for the factory of the central directory system, which works on the
 * database that MWSLibrary was initialised with.
 */
public final class DirectorySystemFactory
{
    private DirectorySystemFactory()
    {
    }

    /** @throws DirectoryException when MWSLibrary is not initialised */
    public static IDirectorySystem getDirectorySystem()
    {
        return new JdbcDirectorySystem(MWSLibrary.getConnectionSource());
    }
}
