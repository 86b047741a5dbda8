package com.zallador.is.enterprisegateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of an ICAP (RFC 3507) virus scanning service. scanStream sends the content as the body
 * of an HTTP response in a RESPMOD request and reads the verdict: 204 (no modification needed)
 * means the content is clean; 200 means the service changed or replaced it, i.e. it found
 * something. Each scan uses its own connection.
 */
public class ICAP {

	private static final String VERSION = "ICAP/1.0";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;
	private static final int CHUNK = 8192;

	private final String host;
	private final int port;
	private final String service;

	/**
	 * Throws IOException when the host or service is missing or the port is out of range.
	 */
	public ICAP(String host, int port, String service) throws IOException {
		if (host == null || host.trim().length() == 0) {
			throw new IOException("ICAP host is not set");
		}
		if (port <= 0 || port > 65535) {
			throw new IOException("invalid ICAP port " + port);
		}
		if (service == null || service.trim().length() == 0) {
			throw new IOException("ICAP service is not set");
		}
		this.host = host.trim();
		this.port = port;
		String s = service.trim();
		// A leading slash is dropped so the request URI has exactly one slash before the service;
		// "/avscan" and "avscan" give the same URI.
		this.service = s.startsWith("/") ? s.substring(1) : s;
	}

	/**
	 * Sends the whole stream to the service; true when it is clean. The stream is read to its end
	 * but not closed.
	 */
	public boolean scanStream(InputStream in) throws IOException, ICAPException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			OutputStream out = socket.getOutputStream();

			// The byte length of this header is the res-body offset in the Encapsulated line, so
			// any change to the text moves that offset on its own.
			byte[] resHdr = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII);
			StringBuilder req = new StringBuilder();
			req.append("RESPMOD icap://").append(host).append(':').append(port).append('/').append(service)
					.append(' ').append(VERSION).append("\r\n");
			req.append("Host: ").append(host).append("\r\n");
			// Without Allow: 204 the service may send clean content back as 200, which would read
			// as a finding.
			req.append("Allow: 204\r\n");
			req.append("Connection: close\r\n");
			req.append("Encapsulated: res-hdr=0, res-body=").append(resHdr.length).append("\r\n\r\n");
			out.write(req.toString().getBytes(StandardCharsets.US_ASCII));
			out.write(resHdr);

			byte[] buf = new byte[CHUNK];
			int n;
			// Each read goes out as one chunk: the size in hex, CRLF, the bytes, CRLF. A full
			// 8192-byte buffer gives the size line "2000".
			while ((n = in.read(buf)) > 0) {
				out.write(Integer.toHexString(n).getBytes(StandardCharsets.US_ASCII));
				out.write(CRLF);
				out.write(buf, 0, n);
				out.write(CRLF);
			}
			// The zero-length chunk ends the body; the service answers only after it.
			out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();

			InputStream resp = socket.getInputStream();
			int status = readStatus(resp);
			// a "100 Continue" may come first; the verdict follows it
			while (status == 100) {
				skipHeaders(resp);
				status = readStatus(resp);
			}
			if (status == 204) {
				return true;
			}
			if (status == 200) {
				return false;
			}
			throw new ICAPException("ICAP service " + service + " on " + host + ":" + port + " answered " + status);
		} finally {
			// Closing the socket also closes its streams. The caller's stream stays open.
			socket.close();
		}
	}

	private static final byte[] CRLF = { '\r', '\n' };

	private static int readStatus(InputStream in) throws IOException, ICAPException {
		// A status line such as "ICAP/1.0 204 No Content" gives 204.
		String line = readLine(in);
		if (line == null) {
			throw new ICAPException("ICAP service closed the connection without an answer");
		}
		String[] parts = line.trim().split("\\s+");
		if (parts.length < 2 || !parts[0].startsWith("ICAP/")) {
			throw new ICAPException("not an ICAP answer: " + line);
		}
		try {
			return Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new ICAPException("not an ICAP answer: " + line);
		}
	}

	private static void skipHeaders(InputStream in) throws IOException {
		String line;
		// Stops at the empty line or at the end of the stream.
		while ((line = readLine(in)) != null && line.length() > 0) {
			// header lines up to the empty line
		}
	}

	/** One line without its CRLF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				bos.write(c);
			}
		}
		// A last line without a newline is still returned; null only when nothing at all was read.
		if (c == -1 && bos.size() == 0) {
			return null;
		}
		// ISO-8859-1 maps every byte to one char, so no byte is rejected or lost.
		return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
