package com.wm.cacheddom;

/**
 * Thrown when the XML store's cache does not hold a partition it should hold.
 */
public class UnexpectedCachingError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so store methods can throw it without declaring it.
     */
    public UnexpectedCachingError(String message) {
        super(message);
    }
}
