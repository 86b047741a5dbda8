package com.webmethods.sc.directory;

/**
 * Stand-in for the central directory system: opens and closes sessions.
 */
public interface IDirectorySystem
{
    IDirectorySession createSession();

    void destroySession(IDirectorySession session);
}
