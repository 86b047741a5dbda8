package com.webmethods.sc.directory;

/**
 * Stand-in for the central directory's exception: the directory's database could
 * not be reached or read.
 */
public class DirectoryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
