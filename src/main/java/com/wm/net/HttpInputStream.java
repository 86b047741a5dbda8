package com.wm.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads HTTP messages from a connection. HttpHeader.read takes the header from it; after that the
 * stream reads only the body that header describes: the Content-Length bytes, the decoded chunks
 * of a chunked body, or (for a response without either) everything up to the end of the
 * connection. At the end of the body read() returns -1 and the next header can be read.
 * <p>
 * The body can be marked and reset with any read limit, and it can be cloned (read ahead into
 * memory) so filters can look at it while it is still read from this stream afterwards.
 */
public class HttpInputStream extends InputStream {

	private static final int HEADER = 0;   // header not read yet
	private static final int LENGTH = 1;   // body bounded by Content-Length
	private static final int CHUNKED = 2;  // chunked body
	private static final int TO_EOF = 3;   // body runs to the end of the connection
	private static final int RAW = 4;      // no header: plain pass-through

	private final InputStream in;
	private HttpHeader header;
	private int mode;
	private long remaining;          // bytes left in the body (LENGTH) or in the chunk (CHUNKED)
	private boolean bodyDone;
	private boolean rgConnection;
	private boolean responseValid = true;
	private boolean ignoreHeaderReadCheck;

	// bytes read ahead (by reset or cloning) that are served before the body
	private byte[] replay;
	private int replayPos;
	// bytes read since mark, kept for reset
	private ByteArrayOutputStream recording;

	private byte[] cloned;
	private boolean streamIsCloned;
	private Long clonedChunkLength;

	/**
	 * @param in     the connection's input
	 * @param header the header whose message is read, or null to read the stream as it is
	 */
	public HttpInputStream(InputStream in, HttpHeader header) {
		this.in = (in instanceof BufferedInputStream) ? in : new BufferedInputStream(in, 8192);
		setHeader(header);
	}

	/**
	 * Sets the header of the next message; its body is read once the header has been read.
	 */
	public void setHeader(HttpHeader header) {
		this.header = header;
		this.mode = (header == null) ? RAW : HEADER;
		this.remaining = 0;
		this.bodyDone = false;
		this.replay = null;
		this.replayPos = 0;
		this.recording = null;
		this.cloned = null;
		this.streamIsCloned = false;
		this.clonedChunkLength = null;
	}

	/** Marks this as a reverse gateway connection, whose requests start with a marker line. */
	public void setRGConnection(boolean rg) {
		this.rgConnection = rg;
	}

	public boolean isRGConnection() {
		return rgConnection;
	}

	/** False when the connection closed before a response header could be read. */
	public boolean isResponseValid() {
		return responseValid;
	}

	void setResponseValid(boolean valid) {
		this.responseValid = valid;
	}

	/**
	 * Lets the body be read although no header was read from this stream, e.g. an error body
	 * whose header another reader took.
	 */
	public void setIgnoreHeaderReadCheck(boolean ignore) {
		this.ignoreHeaderReadCheck = ignore;
	}

	/**
	 * Reads one header line, without its CR LF, in ISO-8859-1; null at end of stream before any
	 * byte. A line longer than max bytes fails with 400.
	 */
	String readHeaderLine(int max) throws IOException {
		StringBuilder sb = new StringBuilder(80);
		int c;
		boolean any = false;
		while ((c = in.read()) >= 0) {
			any = true;
			if (c == '\n') {
				break;
			}
			if (sb.length() >= max) {
				throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "24", "", 400);
			}
			sb.append((char) c);
		}
		if (!any) {
			return null;
		}
		int len = sb.length();
		if (len > 0 && sb.charAt(len - 1) == '\r') {
			sb.setLength(len - 1);
		}
		return sb.toString();
	}

	/** Called by HttpHeader.read when the header is read: sets how the body is framed. */
	void headerRead() throws IOException {
		bodyDone = false;
		if (header == null) {
			mode = RAW;
			return;
		}
		if (header.isChunked()) {
			mode = CHUNKED;
			remaining = 0;
			return;
		}
		String cl = header.getFieldValue("Content-Length");
		if (cl != null && cl.trim().length() > 0) {
			try {
				remaining = Long.parseLong(cl.trim());
			} catch (NumberFormatException e) {
				throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "15", "", 411);
			}
			if (remaining < 0) {
				throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class, "15", "", 411);
			}
			mode = LENGTH;
			return;
		}
		if (header.isRequest()) {
			// a request without length or chunking has no body
			mode = LENGTH;
			remaining = 0;
			return;
		}
		int code = header.getResponseCode();
		if ((code >= 100 && code < 200) || code == 204 || code == 304) {
			mode = LENGTH;
			remaining = 0;
		} else {
			mode = TO_EOF;
		}
	}

	// ------------------------------------------------------------------ body reading

	private int readBody(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		switch (mode) {
		case RAW:
		case TO_EOF:
			return in.read(b, off, len);
		case HEADER:
			if (!ignoreHeaderReadCheck) {
				throw new IOException("The HTTP header has not been read");
			}
			return in.read(b, off, len);
		case LENGTH: {
			if (remaining <= 0) {
				bodyDone = true;
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n < 0) {
				bodyDone = true;
				throw new java.io.EOFException("Connection closed before the end of the HTTP body");
			}
			remaining -= n;
			return n;
		}
		case CHUNKED: {
			if (bodyDone) {
				return -1;
			}
			if (remaining == 0) {
				remaining = nextChunkSize();
				if (remaining == 0) {
					bodyDone = true;
					return -1;
				}
			}
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n < 0) {
				bodyDone = true;
				throw new java.io.EOFException("Connection closed inside an HTTP chunk");
			}
			remaining -= n;
			if (remaining == 0) {
				readCRLF();
			}
			return n;
		}
		default:
			return -1;
		}
	}

	/** Reads a chunk size line; at the last chunk also reads the trailer fields. */
	private long nextChunkSize() throws IOException {
		String line = readHeaderLine(8192);
		while (line != null && line.trim().length() == 0) {
			line = readHeaderLine(8192);
		}
		if (line == null) {
			throw new java.io.EOFException("Connection closed before an HTTP chunk size");
		}
		int semi = line.indexOf(';');
		String hex = (semi >= 0 ? line.substring(0, semi) : line).trim();
		long size;
		try {
			size = Long.parseLong(hex, 16);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid HTTP chunk size: " + hex);
		}
		if (size < 0) {
			throw new IOException("Invalid HTTP chunk size: " + hex);
		}
		if (size == 0) {
			// trailer fields up to the blank line
			String t;
			while ((t = readHeaderLine(8192)) != null && t.length() > 0) {
				if (header != null) {
					int colon = t.indexOf(':');
					if (colon > 0) {
						header.addField(t.substring(0, colon).trim(), t.substring(colon + 1).trim());
					}
				}
			}
		}
		return size;
	}

	private void readCRLF() throws IOException {
		int c = in.read();
		if (c == '\r') {
			c = in.read();
		}
		if (c != '\n' && c != -1) {
			throw new IOException("Invalid HTTP chunk end");
		}
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		int n;
		do {
			n = read(one, 0, 1);
		} while (n == 0);
		return (n < 0) ? -1 : (one[0] & 0xff);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int n;
		if (replay != null && replayPos < replay.length) {
			n = Math.min(len, replay.length - replayPos);
			System.arraycopy(replay, replayPos, b, off, n);
			replayPos += n;
			if (replayPos >= replay.length) {
				replay = null;
				replayPos = 0;
			}
		} else {
			n = readBody(b, off, len);
		}
		if (n > 0 && recording != null) {
			recording.write(b, off, n);
		}
		return n;
	}

	public long skip(long n) throws IOException {
		byte[] buf = new byte[(int) Math.min(8192, Math.max(n, 1))];
		long left = n;
		while (left > 0) {
			int r = read(buf, 0, (int) Math.min(buf.length, left));
			if (r < 0) {
				break;
			}
			left -= r;
		}
		return n - left;
	}

	public int available() throws IOException {
		int avail = (replay != null) ? replay.length - replayPos : 0;
		switch (mode) {
		case LENGTH:
			avail += (int) Math.min(in.available(), remaining);
			break;
		case CHUNKED:
			if (!bodyDone) {
				avail += in.available();
			}
			break;
		default:
			avail += in.available();
		}
		return avail;
	}

	/** True while body bytes are left to read. */
	public boolean hasMoreData() throws IOException {
		if (replay != null && replayPos < replay.length) {
			return true;
		}
		switch (mode) {
		case LENGTH:
			return remaining > 0;
		case CHUNKED:
			return !bodyDone;
		case HEADER:
			return false;
		default:
			return in.available() > 0;
		}
	}

	public boolean markSupported() {
		return true;
	}

	/** Marks the current place in the body; reset returns to it, whatever was read since. */
	public synchronized void mark(int readlimit) {
		recording = new ByteArrayOutputStream();
	}

	public synchronized void reset() throws IOException {
		if (recording == null) {
			throw new IOException("Stream not marked");
		}
		byte[] since = recording.toByteArray();
		if (replay != null && replayPos < replay.length) {
			byte[] rest = new byte[since.length + replay.length - replayPos];
			System.arraycopy(since, 0, rest, 0, since.length);
			System.arraycopy(replay, replayPos, rest, since.length, replay.length - replayPos);
			since = rest;
		}
		replay = (since.length > 0) ? since : null;
		replayPos = 0;
		recording = new ByteArrayOutputStream();
	}

	// ------------------------------------------------------------------ cloning

	/**
	 * Reads the rest of the body into memory and returns a stream over a copy of it; this stream
	 * still reads the same bytes afterwards. Returns null when there is no body.
	 *
	 * @param maxSize the most bytes allowed, or a negative number for no limit; a longer body
	 *                fails with an IOException whose message is "Size exceed."
	 */
	public InputStream getClonedStream(long maxSize) throws IOException {
		if (!streamIsCloned) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			ByteArrayOutputStream keep = recording;
			recording = null;
			int n;
			long total = 0;
			try {
				while ((n = read(b, 0, b.length)) >= 0) {
					buf.write(b, 0, n);
					total += n;
					if (maxSize >= 0 && total > maxSize) {
						throw new IOException("Size exceed.");
					}
				}
			} finally {
				byte[] body = buf.toByteArray();
				// whatever was read is served again by this stream
				replay = (body.length > 0) ? body : null;
				replayPos = 0;
				recording = keep;
				cloned = body;
			}
			streamIsCloned = true;
			if (mode == CHUNKED) {
				clonedChunkLength = Long.valueOf(cloned.length);
			}
		}
		if (cloned == null || cloned.length == 0) {
			return null;
		}
		return new ByteArrayInputStream(cloned);
	}

	/** True once the body has been cloned. */
	public boolean isStreamIsCloned() {
		return streamIsCloned;
	}

	/** The size of a cloned chunked body, or null when the body was not chunked or not cloned. */
	public Long getClonedChunkLength() {
		return clonedChunkLength;
	}

	public void close() throws IOException {
		in.close();
	}
}
