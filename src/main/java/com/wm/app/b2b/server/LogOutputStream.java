/*
 * Appends byte-encoded log entries to a file, each as a date stamp, a space, the message and the
 * line separator, flushed at once. Construction and every rotation open the file in append mode
 * and write a start marker. close writes an end marker, leaves the LogManager registry and closes
 * the file. Rotation moves the current file aside and reopens the original path, either into a
 * directory or under a stamped name. Static helpers render numbers as fixed-width lowercase
 * hexadecimal.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// -----------------------------------------------------------------------------
// LogOutputStream
// -----------------------------------------------------------------------------
/**
 * Used to manage an append-only log file.  Log entries are
 * terminated with the system line separator, and prefixed with a
 * date stamp.
 *
 * @see         LogManager
 */
public class LogOutputStream extends OutputStream {

    static byte[] nl = EncUtil.getLogBytes(System.getProperty("line.separator"));

    String path;
    OutputStream os;
    /**
     * Read once at construction; when it is null, stamps are the millisecond count in decimal.
     */
    String gDateFormat;

    LogOutputStream(String path) throws IOException {
	this.path = path;
	gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");
	setup();
    }

    private void setup() throws IOException {
	os = new BufferedOutputStream(new FileOutputStream(path, true));
	// Every newly opened file, including one reopened after rotation, begins with this marker.
	write("---( Start )---");
    }

    synchronized void rotate(File dest) throws IOException {
	if(path != null) {
	    // Closing first pushes buffered bytes into the file before it is renamed.
	    os.close();
	    File current = new File(path);
	    current.renameTo(new File(dest, current.getName()));
	    setup();
	}
    }

    synchronized void rotate(String id) throws IOException {
	if(path != null) {
	    os.close();
	    File current = new File(path);
            String fname = current.getName();
            int inx = fname.lastIndexOf(".");

            // inx > 0 keeps a name that only begins with a dot whole: with id _X, server.log
            // becomes server_X.log, while .log becomes .log_X.
            if(inx > 0) {
                String nam = fname.substring(0, inx);
                String ext = fname.substring(inx+1);
                current.renameTo(new File(new File(current.getParent()), nam + id + "." + ext));
            }
            else {
                current.renameTo(new File(new File(current.getParent()), fname + id));
            }

	    setup();
	}
    }

    /**
     * Raw writes get no stamp or separator but are still flushed immediately.
     */
    public synchronized void write(int b) throws IOException {
	os.write(b);
	os.flush();
    }

    public synchronized void write(byte[] b) throws IOException {
	os.write(b);
	os.flush();
    }

    public void write(String msg) {
	writeBytes(EncUtil.getLogBytes(msg));
    }
	
    public synchronized void writeBytes(byte[] msg) {
	try {
	    os.write(dateStamp());
	    os.write(EncUtil.getLogBytes(" "));
	    os.write(msg);
	    os.write(nl);
	    os.flush();
	}
	catch(Exception e) {
	    // Write failures go to the server log and never reach the caller.
	    Server.logError(e);
	}
    }

    public void close() {
	write("---( End )---");
	LogManager.removeLogFile(this);
	try {
	    os.close();
	}
	catch(Exception e) {
	    JournalLogger.log(9998, 48, e);
	}
    }

    @Override
    public void flush() throws IOException {
	os.flush();
    }

    private byte[] dateStamp() {
    	if (gDateFormat != null) {
	    return EncUtil.getLogBytes(DateTimeDT.currentDate(gDateFormat, null));
	} else {
	    return EncUtil.getLogBytes(new Long(System.currentTimeMillis()).toString());
	}
    }

    static final byte[] chars = new byte[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static final byte[] longToBytes(long l) {
	byte[] b = new byte[16];
	int pos = 16, radix = 16;
	long mask = radix - 1;

	do {
	    // Fills from the right one hex digit per pass; the unsigned shift lets negatives terminate
	    // too, so -1 yields sixteen f's and 255 yields fourteen zeros then ff.
	    b[--pos] = chars[(int) (l & mask)];
	    l >>>= 4;
	} while (l != 0);

	while (pos > 0)
	    b[--pos] = '0';

	return b;
    }

    public static final byte[] intToBytes(int i) {
	byte[] b = new byte[8];
	int pos = 8, radix = 16;
	int mask = radix - 1;

	do {
	    b[--pos] = chars[i & mask];
	    i >>>= 4;
	} while (i != 0);

	while (pos > 0)
	    b[--pos] = '0';

	return b;
    }

    public static final byte[] shortToBytes(short s) {
	// Masking to 16 bits keeps a negative short within four digits: -1 gives ffff.
	int i = s & 0xffff;

	byte[] b = new byte[4];
	int pos = 4, radix = 16;
	int mask = radix - 1;

	do {
	    b[--pos] = chars[i & mask];
	    i >>>= 4;
	} while (i != 0);

	while (pos > 0)
	    b[--pos] = '0';

	return b;
    }
}
