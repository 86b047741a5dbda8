package com.wm.util.tspace;

/**
 * Thrown when something that needs the temporary space is set up before a reservation agent has
 * been registered.
 */
public class ReservationInitException extends ReservationException {

    /**
     * Takes the same arguments as ReservationException. Only the type differs, so it can be caught
     * on its own.
     */
    public ReservationInitException(Class bundle, String key, Object[] args) {
        super(bundle, key, args);
    }
}
