/*
 * Base for components that load and save their settings as XML files through XMLCoder, with
 * subclasses deciding when to call _load and _save. The _useOIDs flag is passed to the coder on
 * both paths.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

public abstract class Manager {
    protected boolean _useOIDs = false;
    protected boolean _initialized = false;

    public abstract boolean load();

    public abstract boolean save();

    public boolean isInitialized() {
	return _initialized;
    }
	
    public abstract void initialize();

    protected Values _load(File file) throws IOException {
	return loadListenersFile(file, _useOIDs);
    }

    protected synchronized void _save(File file, Values vals) throws IOException {
	XMLCoder coder = new XMLCoder(true);
	// Each call builds a fresh coder, so the flag's current value applies to every save.
	coder.setUseOIDs(_useOIDs);
	coder.writeToFile(file, vals);
    }

    public static synchronized Values loadListenersFile(File file, boolean useOIDs) throws IOException {
        // A missing, non-regular or empty file yields null instead of an exception, so callers
        // must handle null.
        if(file.exists() && file.isFile() && file.length() > 0) {
            XMLCoder coder = new XMLCoder(true);
	    coder.setUseOIDs(useOIDs);
            return coder.readFromFile(file);
        }
        return null;
    }
}
