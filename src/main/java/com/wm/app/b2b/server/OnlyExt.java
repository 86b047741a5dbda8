package com.wm.app.b2b.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends in the given extension ("xml" accepts a.xml, not a.xmlx),
 * ignoring case.
 */
public class OnlyExt implements FilenameFilter {

    private final String ext;

    public OnlyExt(String ext) {
        // The leading dot keeps "xml" from matching a name such as "dataxml".
        this.ext = "." + ext.toLowerCase();
    }

    public boolean accept(File dir, String name) {
        // A directory named like "a.xml" is not accepted.
        return name.toLowerCase().endsWith(ext) && new File(dir, name).isFile();
    }
}
