package com.wm.util.tspace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A piece of temporary space: a file in the agent's storage directory, of a reserved size, known
 * by its soft reference. The agent deletes the file when the last reference to it is removed.
 */
public class Reservation {

    private final String _softReference;
    private final File _file;
    /**
     * Size and count are changed only by the agent, under the agent's lock.
     */
    long _size;
    int _refCount;

    Reservation(String softReference, File file, long size, int refCount) {
        this._softReference = softReference;
        this._file = file;
        this._size = size;
        this._refCount = refCount;
    }

    /** The key under which the agent keeps this reservation. */
    public String getSoftReference() {
        return this._softReference;
    }

    /** Writes the content, replacing what was written before. */
    public OutputStream getOutputStream() throws FileNotFoundException {
        // Each call opens the file anew and truncates it, so a second stream discards what an
        // earlier one wrote.
        return new FileOutputStream(this._file);
    }

    File getFile() {
        return this._file;
    }
}
