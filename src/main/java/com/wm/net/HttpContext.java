package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The client side of HTTP: sends GET, PUT, POST and DELETE requests over http or https (JSSE)
 * and hands back the response body. It keeps what belongs to a client session between requests:
 * the credentials for Basic authentication, the request fields to send each time, the cookies
 * the servers set, and the connection settings.
 * <p>
 * The connection context (setConnectionContext) may hold "timeout" (read timeout in ms),
 * "connectTimeout" (ms) and "jsseEnabledProtocols" (comma separated). Other entries are kept
 * but not used here.
 * <p>
 * A response with an error status is not an exception: the caller reads the status from
 * getResponseHeader(). Each request goes over its own connection, closed by disconnect().
 * Requests carry the User-Agent of watt.net.userAgent; cookies are kept unless
 * watt.net.useCookies is false.
 */
public class HttpContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Request type codes, as in HttpHeader.reqStrType. */
	public static final int GET = 0;
	public static final int PUT = 1;
	public static final int POST = 2;
	public static final int DELETE = 6;

	private String user;
	private String password;
	private Values connectionContext;
	private final Map<String, String> requestFields = new LinkedHashMap<String, String>();
	private transient Values tempHdr;
	// cookies by host, name to value
	private final Map<String, Map<String, String>> cookies = new LinkedHashMap<String, Map<String, String>>();

	private transient HttpHeader requestHeader;
	private transient HttpHeader responseHeader;
	private transient Socket socket;
	private transient HttpOutputStream out;
	private transient HttpInputStream in;
	private transient ByteArrayOutputStream pendingBody;
	private transient String pendingHost;

	public HttpContext() {
	}

	/** A context that authenticates with the given user and password. */
	public HttpContext(String user, String password) {
		setAuth(user, password);
	}

	/** Returns a new context with the same credentials, settings, fields and cookies. */
	public HttpContext getClone() {
		HttpContext c = new HttpContext();
		c.user = user;
		c.password = password;
		c.connectionContext = connectionContext;
		synchronized (this) {
			c.requestFields.putAll(requestFields);
			for (Map.Entry<String, Map<String, String>> e : cookies.entrySet()) {
				c.cookies.put(e.getKey(), new LinkedHashMap<String, String>(e.getValue()));
			}
		}
		return c;
	}

	/** Sets the user and password for Basic authentication; a null user turns it off. */
	public void setAuth(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setConnectionContext(Values context) {
		this.connectionContext = context;
	}

	public Values getConnectionContext() {
		return connectionContext;
	}

	/** Sets a field sent with every request from now on; a null value removes it. */
	public synchronized void setRequestHeader(String name, String value) {
		if (name == null) {
			return;
		}
		for (String key : new ArrayList<String>(requestFields.keySet())) {
			if (key.equalsIgnoreCase(name)) {
				requestFields.remove(key);
			}
		}
		if (value != null) {
			requestFields.put(name, value);
		}
	}

	/** Sets fields sent with the next request only. */
	public void setTempHdr(Values hdr) {
		this.tempHdr = hdr;
	}

	/** The header of the last request sent. */
	public HttpHeader getRequestHeader() {
		return requestHeader;
	}

	/** The header of the last response read, or null. */
	public HttpHeader getResponseHeader() {
		return responseHeader;
	}

	/** The value of a field of the last response, or null. */
	public String getResponseHeader(String name) {
		return (responseHeader == null) ? null : responseHeader.getFieldValue(name);
	}

	// ------------------------------------------------------------------ requests

	public InputStream get(String url) throws IOException {
		return send(GET, url, null, null);
	}

	public InputStream del(String url) throws IOException {
		return send(DELETE, url, null, null);
	}

	/** Posts the text, sent in UTF-8; null posts an empty body. */
	public InputStream post(String url, String data) throws IOException {
		byte[] body = (data == null) ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
		return send(POST, url, body, null);
	}

	/**
	 * Posts what the stream holds.
	 *
	 * @param contentType the Content-Type to send, or null to send the one set as a field
	 */
	public InputStream post(String url, InputStream data, String contentType) throws IOException {
		OutputStream os = getOutputStream(POST, url, contentType);
		if (data != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = data.read(buf)) >= 0) {
				os.write(buf, 0, n);
			}
		}
		return getFinalInputStream();
	}

	public InputStream put(String url, String data) throws IOException {
		byte[] body = (data == null) ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
		return send(PUT, url, body, null);
	}

	private InputStream send(int method, String url, byte[] body, String contentType) throws IOException {
		OutputStream os = getOutputStream(method, url, contentType);
		if (body != null) {
			os.write(body);
		}
		return getFinalInputStream();
	}

	/**
	 * Opens the connection for a request and returns the stream to write its body to. With a
	 * Transfer-Encoding: chunked field set, the body is sent in chunks as it is written;
	 * otherwise it is kept until getFinalInputStream sends it with its Content-Length.
	 *
	 * @param method      a request type code (PUT 1, POST 2, ...)
	 * @param contentType the Content-Type of the body, or null
	 */
	public OutputStream getOutputStream(int method, String url, String contentType) throws IOException {
		disconnect();
		responseHeader = null;
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.INVALID_URL, url);
		}
		String protocol = u.getProtocol().toLowerCase();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.INVALID_URL, url);
		}
		int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();

		HttpHeader hdr = new HttpHeader(HttpHeader.REQUEST);
		hdr.setRequestType(method);
		String path = u.getFile();
		hdr.setRequestUrl(path == null || path.length() == 0 ? "/" : path);
		hdr.setHttpVersion(1);
		hdr.setField("Host", u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + port);
		hdr.setField("Connection", "close");
		String agent = Config.getProperty("watt.net.userAgent");
		if (agent != null && agent.length() > 0) {
			hdr.setField("User-Agent", agent);
		}
		synchronized (this) {
			for (Map.Entry<String, String> e : requestFields.entrySet()) {
				hdr.setField(e.getKey(), e.getValue());
			}
			Map<String, String> jar = cookies.get(u.getHost().toLowerCase());
			if (jar != null && !jar.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> c : jar.entrySet()) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append(c.getKey()).append('=').append(c.getValue());
				}
				hdr.setField("Cookie", sb.toString());
			}
		}
		if (tempHdr != null) {
			for (Enumeration<?> keys = tempHdr.keys(); keys.hasMoreElements();) {
				String key = String.valueOf(keys.nextElement());
				Object val = tempHdr.get(key);
				if (val != null) {
					hdr.setField(key, val.toString());
				}
			}
			tempHdr = null;
		}
		if (contentType != null) {
			hdr.setField("Content-Type", contentType);
		}
		if (user != null && hdr.getFieldValue("Authorization") == null) {
			String pair = user + ":" + (password == null ? "" : password);
			hdr.setField("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}

		socket = connect(u.getHost(), port, "https".equals(protocol));
		pendingHost = u.getHost().toLowerCase();
		out = new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream()), hdr);
		requestHeader = hdr;
		if (hdr.isChunked()) {
			hdr.clearField("Content-Length");
			pendingBody = null;
			out.writeHeader(false);
			return new BodyStream(out);
		}
		pendingBody = new ByteArrayOutputStream();
		return new BodyStream(pendingBody);
	}

	/**
	 * Ends the request begun by getOutputStream, reads the response header and returns the
	 * stream of the response body.
	 */
	public InputStream getFinalInputStream() throws IOException {
		if (out == null || requestHeader == null) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "");
		}
		if (pendingBody != null) {
			byte[] body = pendingBody.toByteArray();
			pendingBody = null;
			int type = requestHeader.getRequestType();
			if (body.length > 0 || type == POST || type == PUT) {
				requestHeader.setField("Content-Length", Integer.toString(body.length));
			}
			out.writeHeader(false);
			out.write(body, 0, body.length);
		}
		out.flush(true);

		in = new HttpInputStream(socket.getInputStream(), null);
		HttpHeader resp;
		do {
			resp = new HttpHeader(HttpHeader.RESPONSE, requestHeader.getURL());
			resp.read(in);
			if (!in.isResponseValid()) {
				disconnect();
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, pendingHost);
			}
		} while (resp.getResponseCode() == 100);
		responseHeader = resp;
		keepCookies(resp);
		if (requestHeader.getRequestType() == 3) {
			in.setHeader(null);
			return new java.io.ByteArrayInputStream(new byte[0]);
		}
		return in;
	}

	private synchronized void keepCookies(HttpHeader resp) {
		if (!"true".equalsIgnoreCase(Config.getProperty("true", "watt.net.useCookies"))) {
			return;
		}
		for (int i = 0; i < resp.getNumFields(); i++) {
			if (!"Set-Cookie".equalsIgnoreCase(resp.getFieldName(i))) {
				continue;
			}
			String v = resp.getFieldValue(i);
			if (v == null) {
				continue;
			}
			int semi = v.indexOf(';');
			String pair = (semi >= 0) ? v.substring(0, semi) : v;
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			Map<String, String> jar = cookies.get(pendingHost);
			if (jar == null) {
				jar = new LinkedHashMap<String, String>();
				cookies.put(pendingHost, jar);
			}
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			if (value.length() == 0) {
				jar.remove(name);
			} else {
				jar.put(name, value);
			}
		}
	}

	private Socket connect(String host, int port, boolean secure) throws IOException {
		int readTimeout = intSetting("timeout");
		int connectTimeout = intSetting("connectTimeout");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), Math.max(connectTimeout, 0));
			if (readTimeout > 0) {
				s.setSoTimeout(readTimeout);
			}
			if (!secure) {
				return s;
			}
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(s, host, port, true);
			String protocols = (connectionContext == null) ? null : connectionContext.getString("jsseEnabledProtocols");
			if (protocols != null && protocols.trim().length() > 0) {
				ssl.setEnabledProtocols(protocols.trim().split("\\s*,\\s*"));
			}
			javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			ssl.startHandshake();
			return ssl;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
	}

	private int intSetting(String key) {
		if (connectionContext == null) {
			return 0;
		}
		Object v = connectionContext.get(key);
		if (v == null) {
			return 0;
		}
		try {
			long l = (v instanceof Number) ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
			return (l <= 0) ? 0 : (int) Math.min(l, Integer.MAX_VALUE);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Closes the connection of the current request, if any. */
	public void disconnect() {
		Socket s = socket;
		socket = null;
		out = null;
		in = null;
		pendingBody = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Closes the connection and forgets the fields for the next request. */
	public void close() {
		disconnect();
		tempHdr = null;
	}

	/** The body stream handed to callers: closing it does not close the connection. */
	private static class BodyStream extends OutputStream {
		private final OutputStream target;

		BodyStream(OutputStream target) {
			this.target = target;
		}

		public void write(int b) throws IOException {
			target.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			target.write(b, off, len);
		}

		public void flush() throws IOException {
			target.flush();
		}

		public void close() {
			// the request is ended by getFinalInputStream
		}
	}
}
