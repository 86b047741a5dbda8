package com.wm.util;

import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A keyed set of Values kept in a configuration file (e.g. the remote server aliases of
 * remote.cnf): read with XMLCoder when created, empty when the file is missing or unreadable,
 * and written back with save.
 */
public class ValuesRegistry
{
    /**
     * The path is kept so that save writes back to the same file that was read.
     */
    private final File file;
    private Values values;

    public ValuesRegistry(File file)
    {
        this.file = file;
        try {
            // A zero-length file is skipped, so an empty config gives an empty registry and no
            // parse error.
            if (file.exists() && file.length() > 0)
                values = new XMLCoder(true).readFromFile(file);
        } catch (IOException e) {
            JournalLogger.log(9999, 25, 2, "Cannot read " + file + ": " + e.getMessage());
        }
        // Covers a missing, empty or unreadable file and a null result from the coder, so values
        // is never null afterwards.
        if (values == null)
            values = new Values();
    }

    /** The keys. */
    public synchronized Enumeration elements()
    {
        return values.keys();
    }

    public synchronized Values get(String key)
    {
        return values.getValues(key);
    }

    public synchronized void put(String key, Values v)
    {
        values.put(key, v);
    }

    public synchronized void remove(String key)
    {
        values.remove(key);
    }

    public synchronized void save() throws IOException
    {
        new XMLCoder(true).writeToFile(file, values);
    }
}
