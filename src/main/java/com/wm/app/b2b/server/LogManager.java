/*
 * Keeps a shared registry of every open log file, whether a byte stream or a character writer, and
 * applies bulk operations to it. Opening creates the stream or writer and adds it to the registry.
 * Rotation, broadcast writes and buffer lookups walk the registry, and closing or removal drops an
 * entry. Every method that touches the registry, except getLogBuffer, holds its lock for the whole
 * body, so an open or close cannot interleave with a rotation. Open failures are logged and
 * returned as null; other failures are logged and not thrown.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

// -----------------------------------------------------------------------------
// LogManager
// -----------------------------------------------------------------------------
/**
 * Manages server log files, including LogOutputStreams and LogWriters.
 * Keeps track of open log files on behalf of the Server, and supports
 * operations to roll them over, write to all files, etc.
 *
 * @see         LogOutputStream
 * @see         LogWriter
 */
public class LogManager {

    /**
     * Holds LogOutputStream and LogWriter instances; the rotate loops treat anything that is not a
     * LogWriter as a LogOutputStream.
     */
    static Vector openFiles = new Vector(5);

    public static LogOutputStream openLogFile(String fname) {
	synchronized(openFiles) {
	    try {
		File f = null;
		// Names starting with logs are taken relative to the working directory; any other name is
		// placed under the server log directory.
		if (fname.startsWith("logs")) {
		    f = new File(fname);
		}
		else {
		    f = new File(Server.getLogDir(), fname);
		}
		String path = f.getCanonicalPath();
		LogOutputStream os = new LogOutputStream(path);
		openFiles.addElement(os);
		return os;
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
		return null;
	    }
	}
    }

    public static LogWriter openLogWriter(String fname) {
	return openLogWriter(fname, null);
    }

    public static LogWriter openLogWriter(String fname, String encoding) {
	synchronized(openFiles) {
	    try {
		File f = null;
		f = new File(fname);
		String path = f.getCanonicalPath();
		LogWriter lw;
		if(encoding == null) {
		    // Writers are always created as LogBufferWriter, which is what lets getLogBuffer find
		    // their recent lines later.
		    lw = new LogBufferWriter(path);
		}
		else {
		    lw = new LogBufferWriter(path, encoding);
		}
		openFiles.addElement(lw);
		return lw;
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
		return null;
	    }
	}
    }

    public static File rotateDaily() {
	File dest;
	synchronized(openFiles) {
	    Calendar cal = Calendar.getInstance();
	    // Builds daily/year/month/day/hour_minute under the log directory; at 9:05 the last part
	    // is 09_05. mkdirs creates the whole chain so each file can be moved into it.
	    dest = new File(Server.getLogDir(),
		"daily" + File.separator + cal.get(Calendar.YEAR) + File.separator + getPadNum(cal.get(Calendar.MONTH) + 1) + File.separator +
		getPadNum(cal.get(Calendar.DATE)) + File.separator +getPadNum(cal.get(Calendar.HOUR_OF_DAY)) + "_" + getPadNum(cal.get(Calendar.MINUTE)));
	    dest.mkdirs();
	    Enumeration e = openFiles.elements();
	    while(e.hasMoreElements()) {
		// A failure on one file is logged and the loop moves on, so the remaining files still
		// rotate.
		try {
		    Object o = e.nextElement();
		    if(o instanceof LogWriter) {
	                ((LogWriter)o).rotate(dest);
		    }
		    else {
	    		((LogOutputStream)o).rotate(dest);
		    }
		}
		catch(Exception ex) {
		    JournalLogger.log(9998, 48, ex);
		}
	    }
	    Statistics.clearSysErrors();
	}
	return dest;
    }

    public static String rotateDaily(boolean flat) {
	String dtstamp;
	synchronized(openFiles) {
	    Calendar cal = Calendar.getInstance();
	    // Stepping back one hour makes a rotation run shortly after midnight stamp the files with
	    // the day that just ended.
	    cal.add(Calendar.HOUR, -1);
	    // Year, month and day run together with no separators; month and day are padded to two
	    // digits.
	    dtstamp = cal.get(Calendar.YEAR) + getPadNum(cal.get(Calendar.MONTH) + 1) + getPadNum(cal.get(Calendar.DATE));
	    Enumeration e = openFiles.elements();
	    while(e.hasMoreElements()) {
		try {
		    Object o = e.nextElement();
		    if(o instanceof LogWriter) {
	                ((LogWriter)o).rotate(dtstamp);
		    }
		    else {
	    		((LogOutputStream)o).rotate(dtstamp);
		    }
		}
		catch(Exception ex) {
		    JournalLogger.log(9998, 48, ex);
		}
	    }
	    Statistics.clearSysErrors();
	}
	return dtstamp;
    }

    private static String getPadNum(int num) {
	// Pads one-digit values to two characters: 7 gives 07, while 12 stays 12.
	return (num < 10)? "0" + num : Integer.toString(num);
    }

    public static void closeLogFile(OutputStream os) {
	synchronized(openFiles) {
	    try {
		// Removing before closing keeps a rotation from reaching a stream being closed; a
		// LogOutputStream's own close removes it again, which re-enters this lock and finds
		// nothing to remove.
		openFiles.removeElement(os);
		os.close();
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
	    }
	}
    }

    public static void closeLogFile(Writer writer) {
	synchronized(openFiles) {
	    try {
		openFiles.removeElement(writer);
		writer.close();
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
	    }
	}
    }

    public static void removeLogFile(Writer writer) {
	synchronized(openFiles) {
	    try {
		// Drops the entry without closing it; the streams' close methods call this after writing
		// their end marker.
		openFiles.removeElement(writer);
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
	    }
	}
    }

    public static void removeLogFile(OutputStream Stream) {
	synchronized(openFiles) {
	    try {
		openFiles.removeElement(Stream);
	    }
	    catch(Exception e) {
		JournalLogger.log(9998, 48, e);
	    }
	}
    }

    /**
     * Each file stamps the message itself, so the stamps can differ slightly between files.
     */
    public static void writeAll(String msg) {
	synchronized(openFiles) {
	    Enumeration e = openFiles.elements();
	    while(e.hasMoreElements()) {
		Object o = e.nextElement();
		if(o instanceof LogOutputStream) {
		    ((LogOutputStream)o).write(msg);
		}
		else if(o instanceof LogWriter) {
		    ((LogWriter)o).write(msg);
		}
	    }
	}
    }

    public static String[] getLogBuffer(String fname, boolean reverse) {
	Enumeration e = openFiles.elements();
	while(e.hasMoreElements()) {
	    Object o = e.nextElement();
	    // Matches by substring of the writer's path, so the first registered writer whose path
	    // contains fname wins; null is returned when none matches.
	    if((o instanceof LogBufferWriter) &&
		(((LogBufferWriter)o).getPath().indexOf(fname) > -1)) {
		return ((LogBufferWriter)o).getBuffer(reverse);
	    }
	}
	return null;
    }
}
