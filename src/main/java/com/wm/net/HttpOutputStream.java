package com.wm.net;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes HTTP messages to a connection. The header set on it is written before the first body
 * byte (or when asked); when that header says Transfer-Encoding: chunked, the body is sent in
 * chunks and flush(true) ends it with the last, empty chunk. Without a header the stream writes
 * the bytes as they are.
 */
public class HttpOutputStream extends OutputStream {

	private final OutputStream out;
	private HttpHeader header;
	private boolean headerWritten;
	private boolean chunked;

	/**
	 * @param out    the connection's output
	 * @param header the header of the message to write, or null
	 */
	public HttpOutputStream(OutputStream out, HttpHeader header) {
		this.out = out;
		setHeader(header);
	}

	/**
	 * Sets the header of the next message to write. Setting the header that is already set
	 * changes nothing, so a header already written is not written again.
	 */
	public void setHeader(HttpHeader header) {
		if (header != null && header == this.header) {
			return;
		}
		this.header = header;
		this.headerWritten = false;
		this.chunked = false;
	}

	/**
	 * Writes the header, if it is set and not yet written.
	 *
	 * @param flush also flush the connection
	 */
	public void writeHeader(boolean flush) throws IOException {
		if (header != null && !headerWritten) {
			out.write(header.toBytes());
			headerWritten = true;
			int code = header.getResponseCode();
			chunked = header.isChunked() && !(!header.isRequest() && code >= 100 && code < 200);
		}
		if (flush) {
			out.flush();
		}
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		writeHeader(false);
		if (chunked) {
			out.write(ascii(Integer.toHexString(len) + "\r\n"));
			out.write(b, off, len);
			out.write(CRLF);
		} else {
			out.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Flushes the message. With done set, the header is written if it was not, a chunked body
	 * is ended with its last chunk, and the next write needs a new header.
	 */
	public void flush(boolean done) throws IOException {
		if (done) {
			writeHeader(false);
			if (chunked) {
				out.write(LAST_CHUNK);
				chunked = false;
			}
		}
		out.flush();
	}

	public void close() throws IOException {
		try {
			out.flush();
		} finally {
			out.close();
		}
	}

	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] LAST_CHUNK = { '0', '\r', '\n', '\r', '\n' };

	private static byte[] ascii(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}
}
