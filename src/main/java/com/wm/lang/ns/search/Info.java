package com.wm.lang.ns.search;

/**
 * The outcome of one refactoring change: done, or not done and why.
 */
public class Info
{
    /** Whether the change was made. */
    public enum InfoCode { REFACTORED_OK, NOT_REFACTORED }

    private final InfoCode code;
    private final String message;

    public Info(InfoCode code)
    {
        this(code, null);
    }

    public Info(InfoCode code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public InfoCode getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public String toString()
    {
        // Without a message only the code prints, e.g. "REFACTORED_OK". With one it prints
        // "NOT_REFACTORED: reason".
        return message == null ? code.name() : code + ": " + message;
    }
}
