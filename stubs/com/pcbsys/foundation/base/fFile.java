package com.pcbsys.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the messaging foundation library's fFile file helpers.
 */
public class fFile {

    public static FileInputStream openFileInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }
}
