package com.wm.util.tspace;

import com.wm.util.LocalizedException;

/**
 * Thrown when temporary space cannot be reserved or handled. The message is looked up by key in
 * the given resource bundle class and filled in with the arguments.
 */
public class ReservationException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ReservationException(Class bundle, String key, Object[] args) {
        // The third LocalizedException argument is always null here; only bundle, key and
        // arguments can be given.
        super(bundle, key, null, args);
    }
}
