/*
 * Distinct subtype of ResourceUnavailableException so callers can catch this case separately; it
 * adds no state, and its constructors forward bundle keys and substitutions unchanged.
 */
package com.wm.app.b2b.server.jms;

/**
 * Resource unavailable exception. (might be temporary).
 */
public class MultisendResourceUnavailableException extends ResourceUnavailableException 
{
    private static final long serialVersionUID = 1L;

    public MultisendResourceUnavailableException() {}
	
    public MultisendResourceUnavailableException(String bundleKey) {
	    super(bundleKey);
    }
	
    public MultisendResourceUnavailableException(String bundleKey, Object[] substitutions) {
	    super(bundleKey, substitutions);
    }
}
