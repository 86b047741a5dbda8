package com.wm.util.tspace;

import com.wm.resources.B2BServMsgBundle;
import com.wm.util.Config;
import com.wm.util.resources.UtilExceptionBundle;

import java.io.File;
import java.util.HashMap;

/**
 * Keeps the temporary space (T-Space) the server stores large content in: files in the directory
 * watt.server.tspace.location (the system temporary directory when unset), at most
 * watt.server.tspace.max bytes reserved at once. Each reservation counts references; removing
 * the last one deletes its file and gives its space back. One agent is registered for the
 * process and found through current().
 */
public abstract class ReservationAgent {

    private static ReservationAgent _current = null;
    private static long _counter = 0;

    protected boolean initialized = false;

    private File _location;
    private long _max;
    private long _inUse = 0;
    private final HashMap _reservations = new HashMap();

    protected ReservationAgent() {
    }

    /** The registered agent, or null. */
    public static synchronized ReservationAgent current() {
        return _current;
    }

    /**
     * Initialises the agent and makes it the current one.
     * @return false when an agent is already registered or this one cannot be initialised
     */
    public static boolean register(ReservationAgent agent) {
        // The agent is set before init runs, so a second register fails at once. current() can
        // return this agent while init is still running, and createReservation throws until init
        // has finished.
        synchronized (ReservationAgent.class) {
            if (_current != null || agent == null)
                return false;
            _current = agent;
        }
        try {
            agent.init();
            return true;
        } catch (ReservationException e) {
            // A failed init frees the slot so that another agent can register.
            synchronized (ReservationAgent.class) {
                _current = null;
            }
            return false;
        }
    }

    /** Reads the settings and makes the storage directory. */
    protected synchronized void init() throws ReservationException {
        // A second call keeps the settings read by the first.
        if (this.initialized)
            return;
        String loc = Config.getProperty("", "watt.server.tspace.location");
        if (loc == null || loc.trim().length() == 0)
            this._location = new File(System.getProperty("java.io.tmpdir"));
        else
            this._location = new File(loc.trim());
        // An existing directory is used as it is. Otherwise the directory and any missing parents
        // are made, and failing that the agent stays uninitialised.
        if (!this._location.isDirectory() && !this._location.mkdirs())
            throw new ReservationException(B2BServMsgBundle.class, "136.1", null);
        try {
            // The default is 50 * 1024 * 1024 = 52428800 bytes, and a value that is not a number
            // falls back to it. Zero or less means no limit (see reserve).
            this._max = Long.parseLong(Config.getProperty(String.valueOf(50L * 1024 * 1024), "watt.server.tspace.max").trim());
        } catch (NumberFormatException e) {
            this._max = 50L * 1024 * 1024;
        }
        this.initialized = true;
    }

    /** Reserves space of the given size with no reference yet. */
    public Reservation createReservation(long size) throws ReservationException {
        return createReservation(size, 0);
    }

    /**
     * Reserves space of the given size.
     * @throws ReservationException when the agent is not initialised or the space is used up
     */
    public synchronized Reservation createReservation(long size, int refCount) throws ReservationException {
        if (!this.initialized)
            throw new ReservationException(B2BServMsgBundle.class, "136.1", null);
        // Space is taken first, so a full T-Space throws before anything is named or registered.
        reserve(size);
        // For example "tspace7_" followed by the time in milliseconds. The counter is static, so
        // names differ between agents too.
        String ref = "tspace" + (++_counter) + "_" + System.currentTimeMillis();
        File f = new File(this._location, ref + ".tmp");
        // A file still referenced when the JVM exits normally is deleted then.
        f.deleteOnExit();
        Reservation r = new Reservation(ref, f, size, refCount);
        this._reservations.put(ref, r);
        return r;
    }

    /** Changes the size reserved for a reservation. */
    public synchronized void resizeReservation(Reservation r, long size) throws ReservationException {
        // Compared by identity: a reservation already removed, or one from elsewhere with the same
        // key, is refused.
        if (this._reservations.get(r.getSoftReference()) != r)
            throw new ReservationException(UtilExceptionBundle.class, UtilExceptionBundle.TSPACE_UNKNOWN_RESERVATION,
                    new Object[] { r.getSoftReference() });
        // Only growth is checked against the maximum. Shrinking always succeeds: going from 100 to
        // 40 gives back 60.
        long delta = size - r._size;
        if (delta > 0)
            reserve(delta);
        else
            this._inUse += delta;
        r._size = size;
    }

    public synchronized void addReference(String softReference) {
        Reservation r = (Reservation) this._reservations.get(softReference);
        if (r != null)
            r._refCount++;
    }

    /**
     * Removes one reference; the reservation is deleted once none is left.
     * @return true when the reservation was known and a reference was removed
     */
    public synchronized boolean removeReference(String softReference) {
        Reservation r = (Reservation) this._reservations.get(softReference);
        if (r == null)
            return false;
        // A reservation created with refCount 0 is deleted by its first removeReference.
        // addReference on an unknown key does nothing.
        if (--r._refCount <= 0) {
            this._reservations.remove(softReference);
            this._inUse -= r._size;
            // The result of delete is ignored, so the space is given back even if the file stays.
            r.getFile().delete();
        }
        return true;
    }

    public synchronized long getStorageMax() {
        return this._max;
    }

    public synchronized long getStorageInUse() {
        return this._inUse;
    }

    public synchronized String getStorageLocation() {
        return this._location == null ? null : this._location.getAbsolutePath();
    }

    private void reserve(long size) throws ReservationException {
        // A negative size reserves nothing.
        if (size < 0)
            size = 0;
        // With max 100 and 80 in use, a request for 30 throws and nothing is taken. With max 0 or
        // less, every request succeeds.
        if (this._max > 0 && this._inUse + size > this._max)
            throw new ReservationException(UtilExceptionBundle.class, UtilExceptionBundle.TSPACE_FULL,
                    new Object[] { String.valueOf(size), String.valueOf(this._inUse), String.valueOf(this._max) });
        this._inUse += size;
    }
}
