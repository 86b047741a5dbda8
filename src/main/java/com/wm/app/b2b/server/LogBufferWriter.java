/*
 * Keeps the 35 most recent lines of a log file in a ring buffer alongside the file itself.
 * Construction opens the file through LogWriter, then resets the buffer and reloads it from the
 * lines already in the file. Every later write adds the stamped message to the buffer before
 * appending it to the file. getBuffer hands back a fresh array ordered oldest first or, when
 * reversed, newest first.
 */
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// -----------------------------------------------------------------------------
// LogBufferWriter
// -----------------------------------------------------------------------------
/**
 * Subclass of LogWriter that maintains a system-wide
 * buffer of recent events written.
 *
 * @see         LogWriter
 */
public class LogBufferWriter extends LogWriter {

    static final int MAX = 35;
    String[] gBuffer;
    /**
     * Index of the slot the next message fills; once 35 messages are stored it also points at the
     * oldest one.
     */
    int gTop;
    /**
     * Count of filled slots, which stops growing at MAX while gTop keeps wrapping.
     */
    int gNum;

    LogBufferWriter(String path) throws IOException {
	super(path);
	gBuffer = new String[MAX];
	gTop = 0;
	gNum = 0;
	// The reset above discards whatever was buffered during super's setup, so prebuffer reloads
	// the file, which by now already holds the start marker.
	prebuffer();
    }

    LogBufferWriter(String path, String encoding) throws IOException {
	super(path, encoding);
	gBuffer = new String[MAX];
	gTop = 0;
	gNum = 0;
	prebuffer();
    }

    public String[] getBuffer(boolean reverse) {
	// Always MAX long, with slots past gNum left null; after 37 writes gTop is 2 and gNum 35, so
	// the forward order reads slots 2 to 34, then 0 and 1.
	String[] retval = new String[MAX];
	if(reverse) {
	    // start at the oldest entry: gTop once the buffer has wrapped, else 0
	    int pos = (gNum == MAX) ? gTop : 0;
	    for(int i = (gNum - 1); i >= 0; i--) {
		retval[i] = gBuffer[pos];
		pos++;
		if(pos >= MAX) {
		    pos = 0;
		}
	    }
	}
	else {
	    if(gNum == MAX) {
		int pos = gTop;
		for(int i = 0; i < gNum; i++) {
		    retval[i] = gBuffer[pos];
		    pos++;
		    if(pos >= MAX) {
			pos = 0;
		    }
		}
	    }
	    else {
		for(int i = 0; i < gNum; i++) {
		    retval[i] = gBuffer[i];
		}
	    }
	}
	return retval;
    }

    private void prebuffer() throws IOException {
	File f = new File(path);
	try (BufferedReader br = new BufferedReader(new FileReader(f))) {
	    String line = br.readLine();
	    while(line != null) {
		// Lines read back from disk already carry their stamp, so none is added.
		buffer(line, false);
		line = br.readLine();
	    }
	}
    }

    public synchronized void write(String msg) {
	write(msg.toCharArray(), 0, msg.length());
    }

    public synchronized void write(char[] msg) {
	write(msg, 0, msg.length);
    }

    public synchronized void write(char[] msg, int off, int len) {
	buffer(new String(msg, off, len), true);
	super.write(msg, off, len);
    }

    public synchronized void buffer(String msg, boolean addTimestamp) {
	// the LogWriter constructor writes before this class's fields
	// are initialized, so gBuffer may still be null here
	if(gBuffer == null) {
	    gBuffer = new String[MAX];
	}
	if(addTimestamp) {
	    msg = new String(super.dateStamp()) + " " + msg;
	}
	gBuffer[gTop] = msg;
	gTop++;
	if(gTop >= MAX) {
	    gTop = 0;
	}
	if(gNum < MAX) {
	    gNum++;
	}
    }
}
