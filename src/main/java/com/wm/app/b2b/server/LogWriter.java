/*
 * Character-based counterpart of LogOutputStream: appends each entry as a date stamp, a space, the
 * message and the line separator through an encoding writer, flushing after every entry. setup
 * opens the file for append and writes a start marker, and it runs both at construction and after
 * each rotation. Because setup calls the overridable write, a subclass's write runs before the
 * subclass constructor has set its own fields. Failures while writing entries are passed to the
 * server log rather than thrown.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

// -----------------------------------------------------------------------------
// LogWriter
// -----------------------------------------------------------------------------
/**
 * Writer for an append-only log file.  Log entries are prefixed with
 * a date stamp and terminated with the system line separator.
 *
 * @see         LogOutputStream
 */
public class LogWriter extends Writer {

    static String nl = System.getProperty("line.separator");

    String path;
    String encoding;
    Writer writer;

    String gDateFormat;

    LogWriter(String path) throws IOException {
	this.path = path;
	// The one-argument constructor always uses UTF8; the two-argument form may pass null, which
	// setup maps to the platform default charset.
	encoding = "UTF8";
	gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");
	setup();
    }

    LogWriter(String path, String encoding) throws IOException {
	this.path = path;
	this.encoding = encoding;
	gDateFormat = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt");
	setup();
    }

    private void setup() throws IOException {
	FileOutputStream fos = new FileOutputStream(path, true);
	if (encoding == null) {
	    writer = new OutputStreamWriter(fos);
	}
	else {
	    writer = new OutputStreamWriter(fos, encoding);
	}
	write("---( Start )---");
    }

    synchronized void rotate(File dest) throws IOException {
	if(path != null) {
	    writer.close();
	    File current = new File(path);
	    // The file keeps its name inside dest, and setup then starts a fresh file at the original
	    // path.
	    current.renameTo(new File(dest, current.getName()));
	    setup();
	}
    }

    synchronized void rotate(String id) throws IOException {
	if(path != null) {
	    writer.close();
	    File current = new File(path);
	    String fname = current.getName();
	    int inx = fname.lastIndexOf(".");

	    // The id goes before the last dot unless that dot is the first character, in which case it
	    // is appended to the whole name.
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

    public synchronized void write(String msg) {
	write(msg.toCharArray(), 0, msg.length());
    }

    public synchronized void write(char[] msg) {
	write(msg, 0, msg.length);
    }

    /**
     * All pieces of an entry are written under one lock, so entries from different threads never
     * interleave within a line.
     */
    public synchronized void write(char[] msg, int off, int len) {
	try {
	    writer.write(dateStamp());
	    writer.write((int)' ');
	    writer.write(msg, off, len);
	    writer.write(nl);
	    writer.flush();
	}
	catch(Exception e) {
	    Server.logError(e);
	}
    }

    /**
     * The end marker goes through the synchronized write, and the entry leaves the registry before
     * the underlying writer closes.
     */
    public void close() {
	write("---( End )---");
	LogManager.removeLogFile(this);
	try {
	    writer.close();
	}
	catch(Exception e) {
	    JournalLogger.log(9998, 48, e);
	}
    }

    @Override
    public void flush() throws IOException {
	writer.flush();
    }

    /**
     * Protected so a subclass can stamp entries it keeps outside the file, as LogBufferWriter does
     * for its buffer.
     */
    protected char[] dateStamp() {
	if (gDateFormat != null) {
	    String s = DateTimeDT.currentDate(gDateFormat, null);
	    char[] ca = new char[s.length()];
	    s.getChars(0, ca.length, ca, 0);
	    return ca;
	} else {
	    // Without a format, the millisecond count becomes sixteen hex digits, whereas
	    // LogOutputStream writes it in decimal.
	    return longToChars(System.currentTimeMillis());
	}
    }

    static final char[] chars = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Same fixed-width lowercase hex rendering as LogOutputStream.longToBytes, producing chars
     * instead of bytes.
     */
    public static final char[] longToChars(long l) {
	char[] b = new char[16];
	int pos = 16, radix = 16;
	long mask = radix - 1;

	do {
	    b[--pos] = chars[(int) (l & mask)];
	    l >>>= 4;
	} while (l != 0);

	while (pos > 0)
	    b[--pos] = '0';

	return b;
    }

    public static final char[] intToChars(int l) {
	char[] b = new char[8];
	int pos = 8, radix = 16;
	int mask = radix - 1;

	do {
	    b[--pos] = chars[l & mask];
	    l >>>= 4;
	} while (l != 0);

	while (pos > 0)
	    b[--pos] = '0';

	return b;
    }

    public static final char[] shortToChars(short l) {
	// Masking to 16 bits keeps a negative short within four digits: -1 gives ffff.
	int i = l & 0xffff;

	char[] b = new char[4];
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

    /**
     * LogManager.getLogBuffer matches registered writers against this path.
     */
    public String getPath() {
	return this.path;
    }
}
