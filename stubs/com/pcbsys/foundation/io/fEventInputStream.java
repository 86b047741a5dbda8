package com.pcbsys.foundation.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the messaging foundation library's fEventInputStream: reads the big-endian
 * values and modified UTF-8 strings the messaging server writes to its configuration files.
 */
public class fEventInputStream extends DataInputStream {

    public fEventInputStream(InputStream in) {
        super(in);
    }
}
