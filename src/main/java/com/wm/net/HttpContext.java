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
	/**
	 * Fields for the next request only; getOutputStream uses them and clears them.
	 */
	private transient Values tempHdr;
	// cookies by host, name to value
	private final Map<String, Map<String, String>> cookies = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Connection state is transient: after deserialization a context keeps credentials, fields and
	 * cookies but has no request open.
	 */
	private transient HttpHeader requestHeader;
	private transient HttpHeader responseHeader;
	private transient Socket socket;
	private transient HttpOutputStream out;
	private transient HttpInputStream in;
	private transient ByteArrayOutputStream pendingBody;
	private transient String pendingHost;
	private transient URL target;
	private transient ProxyInfo proxy;
	private transient byte[] sentBody;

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
		// The connection context is shared with the clone, not copied. Fields and cookie jars are
		// copied, so later changes on either side do not reach the other.
		c.connectionContext = connectionContext;
		// Copied under the same lock that setRequestHeader and keepCookies take.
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
		// Names are replaced ignoring case, so setting "content-type" drops an earlier
		// "Content-Type". The keys are copied first so removing while iterating is allowed. The
		// new entry keeps the caller's spelling.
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
		// Even an empty body is sent with "Content-Length: 0", because this is a POST.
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
			// Reads to the end of the stream. The stream is not closed here; it belongs to the
			// caller.
			while ((n = data.read(buf)) >= 0) {
				os.write(buf, 0, n);
			}
		}
		return getFinalInputStream();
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
		// Any earlier request's connection is closed first: a context handles one request at a
		// time.
		disconnect();
		// Cleared so a failure further on does not leave the previous response in view.
		responseHeader = null;
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.INVALID_URL, url);
		}
		String protocol = u.getProtocol().toLowerCase();
		// Only http and https are accepted; any other scheme fails with INVALID_URL.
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
		// Each request uses its own connection, so the response ends when the server closes it.
		hdr.setField("Connection", "close");
		String agent = Config.getProperty("watt.net.userAgent");
		if (agent != null && agent.length() > 0) {
			hdr.setField("User-Agent", agent);
		}
		synchronized (this) {
			for (Map.Entry<String, String> e : requestFields.entrySet()) {
				hdr.setField(e.getKey(), e.getValue());
			}
			// Cookies are looked up by host name only, lower case, so http and https requests to
			// one host share cookies, and every cookie of the host is sent.
			Map<String, String> jar = cookies.get(u.getHost().toLowerCase());
			if (jar != null && !jar.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> c : jar.entrySet()) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					// E.g. "id=42; lang=en".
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
			// Cleared before connecting, so a request that fails to connect also uses the fields
			// up.
			tempHdr = null;
		}
		if (contentType != null) {
			hdr.setField("Content-Type", contentType);
		}
		// Basic credentials are sent up front unless a field already set Authorization or the
		// context asks for digest. In the digest case they are sent only after a 401 challenge.
		if (user != null && hdr.getFieldValue("Authorization") == null && !isDigest()) {
			hdr.setField("Authorization", basic(user, password));
		}

		target = u;
		proxy = proxyFor(u);
		// An https request through a proxy goes through a CONNECT tunnel opened in open(). It
		// keeps its path form and carries no Proxy-Authorization of its own.
		if (proxy != null && "http".equals(protocol)) {
			// through a proxy an http request names the whole URL
			hdr.setRequestUrl(new URL(protocol, u.getHost(), port, hdr.getRequestUrl()).toExternalForm());
			if (proxy.user != null && proxy.user.length() > 0) {
				hdr.setField("Proxy-Authorization", basic(proxy.user, proxy.password));
			}
		}
		// The body is kept only for this request's digest retry. It stays null for chunked bodies,
		// so those are never retried.
		sentBody = null;
		socket = open(u, proxy);
		// The lower-case host is the key under which cookies from the response are stored.
		pendingHost = u.getHost().toLowerCase();
		out = new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream()), hdr);
		requestHeader = hdr;
		// A chunked body is streamed as written: the header goes out now, without Content-Length.
		if (hdr.isChunked()) {
			hdr.clearField("Content-Length");
			pendingBody = null;
			out.writeHeader(false);
			return new BodyStream(out);
		}
		// Otherwise the whole body is kept in memory until its length is known.
		pendingBody = new ByteArrayOutputStream();
		return new BodyStream(pendingBody);
	}

	/**
	 * Ends the request begun by getOutputStream, reads the response header and returns the
	 * stream of the response body.
	 */
	public InputStream getFinalInputStream() throws IOException {
		// There is no open request without a prior getOutputStream, or after disconnect().
		if (out == null || requestHeader == null) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "");
		}
		if (pendingBody != null) {
			byte[] body = pendingBody.toByteArray();
			pendingBody = null;
			int type = requestHeader.getRequestType();
			// Content-Length is always sent for POST and PUT, even as 0. GET and DELETE without a
			// body send none.
			if (body.length > 0 || type == POST || type == PUT) {
				requestHeader.setField("Content-Length", Integer.toString(body.length));
			}
			out.writeHeader(false);
			out.write(body, 0, body.length);
			// Kept for a possible resend with digest credentials.
			sentBody = body;
		}
		out.flush(true);

		HttpHeader resp = readResponse();
		String challenge = resp.getFieldValue("WWW-Authenticate");
		// Retried only for a 401 on a buffered body, with a challenge starting with "Digest" in
		// any case, and a user known. There is a single retry; a second 401 goes back to the
		// caller.
		if (resp.getResponseCode() == 401 && sentBody != null && challenge != null
				&& challenge.trim().regionMatches(true, 0, "Digest", 0, 6) && digestUser() != null) {
			// answer the digest challenge once, sending the request again
			requestHeader.setField("Authorization", digest(challenge.trim().substring(6), requestHeader));
			// The first connection was sent with "Connection: close", so the resend needs a new
			// one.
			closeSocket();
			socket = open(target, proxy);
			out = new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream()), requestHeader);
			out.writeHeader(false);
			out.write(sentBody, 0, sentBody.length);
			out.flush(true);
			resp = readResponse();
		}
		responseHeader = resp;
		// Only the final response's cookies are kept; a Set-Cookie on the 401 of a digest exchange
		// is dropped.
		keepCookies(resp);
		// For request type 3 the caller gets an empty stream instead of the response body.
		if (requestHeader.getRequestType() == 3) {
			in.setHeader(null);
			return new java.io.ByteArrayInputStream(new byte[0]);
		}
		return in;
	}

	private HttpHeader readResponse() throws IOException {
		in = new HttpInputStream(socket.getInputStream(), null);
		HttpHeader resp;
		do {
			// Interim "100 Continue" responses are read past until the real response arrives.
			resp = new HttpHeader(HttpHeader.RESPONSE, requestHeader.getURL());
			resp.read(in);
			// A response that cannot be read closes the connection and is reported as
			// CONNECTION_CLOSED for the host.
			if (!in.isResponseValid()) {
				disconnect();
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, pendingHost);
			}
		} while (resp.getResponseCode() == 100);
		return resp;
	}

	private synchronized void keepCookies(HttpHeader resp) {
		// Any setting other than true, in any case, turns cookie keeping off.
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
			// Only the name=value before the first ';' counts. Attributes such as Path, Domain or
			// Expires are ignored: "id=42; Path=/" keeps id=42.
			int semi = v.indexOf(';');
			String pair = (semi >= 0) ? v.substring(0, semi) : v;
			int eq = pair.indexOf('=');
			// A pair without '=' or with an empty name is skipped.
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
			// An empty value deletes the cookie: "id=; Max-Age=0" removes id.
			if (value.length() == 0) {
				jar.remove(name);
			} else {
				jar.put(name, value);
			}
		}
	}

	/** A proxy server to go through. */
	private static final class ProxyInfo {
		String host;
		int port;
		String user;
		String password;
	}

	/**
	 * The proxy for the URL: the alias named by "proxyAlias" in the connection context, or else
	 * the server's proxy for the scheme (ISProxySelector, which leaves out the hosts to reach
	 * directly); null for a direct connection.
	 */
	private ProxyInfo proxyFor(URL u) throws IOException {
		String alias = (connectionContext == null) ? null : connectionContext.getString("proxyAlias");
		if (alias != null && alias.trim().length() > 0) {
			// Hosts that bypass the proxy go direct even when an alias is named.
			if (ISProxySelector.bypassProxy(u.getHost())) {
				return null;
			}
			Values details = com.wm.util.ISProxyManager.getProxyDetails(alias.trim());
			Object[] args = { alias };
			if (details == null) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", args);
			}
			// The alias must have status "Enabled", in any case.
			if (!"Enabled".equalsIgnoreCase(details.getString("status"))) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_DISABLED, "", args);
			}
			String protocol = details.getString("protocol");
			// A missing protocol is accepted; anything other than http or https is not.
			if (protocol != null && !"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", args);
			}
			ProxyInfo p = new ProxyInfo();
			p.host = details.getString("host");
			// Port 80 when the alias gives none.
			p.port = details.getInt("port", 80);
			p.user = details.getString("username");
			String handle = details.getString("handle");
			// The password is read only through the handle from the outbound password store. Any
			// failure doing so is reported as PROXY_INVALID.
			if (handle != null && handle.length() > 0) {
				try {
					com.wm.passman.PasswordManager pm = com.wm.security.OutboundPasswordStore.getStore();
					com.wm.util.security.WmSecureString pw = (pm == null) ? null : pm.retrievePassword(handle);
					p.password = (pw == null) ? null : pw.toString();
				} catch (Exception e) {
					throw new NetException(NetExceptionBundle.class, NetExceptionBundle.PROXY_INVALID, "", args);
				}
			}
			return p;
		}
		try {
			// The first ISProxy in the selection is used. Other entries are passed over, and if
			// there is none the connection is direct.
			for (java.net.Proxy px : ISProxySelector.getDefault().select(u.toURI())) {
				if (px instanceof ISProxy) {
					ISProxy isp = (ISProxy) px;
					ProxyInfo p = new ProxyInfo();
					p.host = isp.getHostName();
					p.port = isp.getPort();
					p.user = isp.getUsername();
					p.password = isp.getPassword();
					return p;
				}
			}
		} catch (java.net.URISyntaxException e) {
			// a URL that is no URI goes direct
		}
		return null;
	}

	/** Connects to the URL's host, through the proxy if one is given, with SSL for https. */
	private Socket open(URL u, ProxyInfo px) throws IOException {
		boolean secure = "https".equalsIgnoreCase(u.getProtocol());
		int port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		// The TCP connection goes to the proxy when there is one, otherwise to the URL's host.
		Socket s = plainSocket(px == null ? u.getHost() : px.host, px == null ? port : px.port);
		try {
			if (!secure) {
				return s;
			}
			if (px != null) {
				// Through a proxy, https first opens a CONNECT tunnel. The SSL socket is then
				// layered on that socket with the target's host name, and closing it closes the
				// socket.
				tunnel(s, u.getHost(), port, px);
			}
			SSLSocket ssl = (SSLSocket) sslFactory().createSocket(s, u.getHost(), port, true);
			String protocols = (connectionContext == null) ? null : connectionContext.getString("jsseEnabledProtocols");
			if (protocols != null && protocols.trim().length() > 0) {
				// "TLSv1.2, TLSv1.3" becomes two entries; blanks around commas are dropped.
				ssl.setEnabledProtocols(protocols.trim().split("\\s*,\\s*"));
			}
			// The server certificate is checked against the URL host only when this property is
			// true; it defaults to false.
			if ("true".equalsIgnoreCase(Config.getProperty("false", "watt.net.ssl.client.hostnameverification"))) {
				javax.net.ssl.SSLParameters params = ssl.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(params);
			}
			// The handshake runs here, so SSL failures surface in this method and the catch closes
			// the socket.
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

	private Socket plainSocket(String host, int port) throws IOException {
		// Both are in ms. 0 means no limit: connect waits without end and reads block.
		int readTimeout = intSetting("timeout");
		int connectTimeout = intSetting("connectTimeout");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), Math.max(connectTimeout, 0));
			if (readTimeout > 0) {
				s.setSoTimeout(readTimeout);
			}
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/** Opens a tunnel to host:port through the proxy with CONNECT. */
	private static void tunnel(Socket s, String host, int port, ProxyInfo px) throws IOException {
		HttpHeader connect = new HttpHeader(HttpHeader.REQUEST);
		connect.setRequestType(7);
		connect.setRequestUrl(host + ":" + port);
		connect.setField("Host", host + ":" + port);
		if (px.user != null && px.user.length() > 0) {
			connect.setField("Proxy-Authorization", basic(px.user, px.password));
		}
		OutputStream os = s.getOutputStream();
		os.write(connect.toBytes());
		os.flush();
		// read the answer byte by byte, so nothing of the tunnel is read ahead
		HttpInputStream pin = new HttpInputStream(new java.io.BufferedInputStream(new OneByteStream(s.getInputStream()), 1), null);
		HttpHeader answer = new HttpHeader(HttpHeader.RESPONSE);
		answer.read(pin);
		// Any answer other than 200 fails the tunnel. open() then closes the socket.
		if (!pin.isResponseValid() || answer.getResponseCode() != 200) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.CONNECT_FAILED,
					host + ":" + port + " (proxy " + px.host + ":" + px.port + ": " + answer.getResponseCode() + ")");
		}
	}

	/**
	 * The SSL socket factory: with "trustStore" (a truststore alias) or
	 * "clientSecurityCredentials" in the connection context, one from the server's stores;
	 * otherwise the JDK's.
	 */
	private SSLSocketFactory sslFactory() throws IOException {
		String trustStore = (connectionContext == null) ? null : connectionContext.getString("trustStore");
		Object creds = (connectionContext == null) ? null : connectionContext.get("clientSecurityCredentials");
		// The JDK's default factory is used unless the context names a truststore alias or holds
		// ClientSecurityCredentials.
		if ((trustStore == null || trustStore.length() == 0) && !(creds instanceof com.wm.security.ClientSecurityCredentials)) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		String ks = null;
		String key = null;
		// A client key comes only from the credentials. A truststore alias alone sends no client
		// certificate.
		if (creds instanceof com.wm.security.ClientSecurityCredentials) {
			ks = ((com.wm.security.ClientSecurityCredentials) creds).getKeystoreAlias();
			key = ((com.wm.security.ClientSecurityCredentials) creds).getKeyAlias();
		}
		try {
			return new com.wm.ext.jsse.JSSESecureSocketFactory(ks, key,
					(trustStore == null || trustStore.length() == 0) ? null : trustStore).getSSLSocketFactory();
		} catch (com.wm.util.ServerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String basic(String user, String pass) {
		// A null password is sent as empty: user "a" gives "a:", encoded as "Basic YTo=".
		String pair = user + ":" + (pass == null ? "" : pass);
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	/** True when the connection context asks for digest authentication. */
	private boolean isDigest() {
		Object d = (connectionContext == null) ? null : connectionContext.get("isDigestAuthentication");
		// The setting may be a Boolean or text; its text must be "true" in any case.
		return d != null && "true".equalsIgnoreCase(d.toString());
	}

	/**
	 * With digest asked for, the user comes from the context's digestUser; otherwise it is the
	 * setAuth user.
	 */
	private String digestUser() {
		if (isDigest()) {
			return connectionContext.getString("digestUser");
		}
		return user;
	}

	private String digestPassword() {
		if (isDigest()) {
			return connectionContext.getString("digestPassword");
		}
		return password;
	}

	/** The Authorization value answering a digest challenge (RFC 2617, MD5, qop auth). */
	private String digest(String challenge, HttpHeader req) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		// Parses name=value and name="value" pairs. Group 3 is the quoted text and group 4 the
		// bare one. Names are lowered in case.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|([^,\\s]*))").matcher(challenge);
		while (m.find()) {
			p.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4));
		}
		String realm = p.get("realm") == null ? "" : p.get("realm");
		String nonce = p.get("nonce") == null ? "" : p.get("nonce");
		String qop = p.get("qop");
		// The method name comes from the request code; a negative code is read as 0.
		String method = HttpHeader.reqStrType[Math.max(req.getRequestType(), 0)];
		// The uri is the original path and query, not the absolute form sent to an http proxy.
		String uri = target.getFile().length() == 0 ? "/" : target.getFile();
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), as hex strings.
		String ha1 = md5(digestUser() + ":" + realm + ":" + (digestPassword() == null ? "" : digestPassword()));
		String ha2 = md5(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(digestUser()).append("\", realm=\"")
				.append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
				.append("\", algorithm=MD5");
		String response;
		// A qop list naming auth (e.g. "auth,auth-int") gives qop=auth, with response
		// MD5(HA1:nonce:nc:cnonce:auth:HA2). Otherwise the response is MD5(HA1:nonce:HA2).
		if (qop != null && qop.toLowerCase().contains("auth")) {
			String cnonce = Long.toHexString(new java.security.SecureRandom().nextLong());
			// Each challenge is answered once, with a fresh cnonce, so the count is always 1.
			String nc = "00000001";
			response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		sb.append(", response=\"").append(response).append('"');
		if (p.get("opaque") != null) {
			sb.append(", opaque=\"").append(p.get("opaque")).append('"');
		}
		return sb.toString();
	}

	private static String md5(String s) throws IOException {
		try {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Two lower-case hex digits per byte, 32 in all: byte 0x0a gives "0a".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException("MD5 is not available", e);
		}
	}

	/** Hands on at most one byte per read, so a reader never takes more than it asked for. */
	private static final class OneByteStream extends InputStream {
		private final InputStream in;

		OneByteStream(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			// A single byte per call, however many were asked for.
			int c = in.read();
			if (c < 0) {
				return -1;
			}
			b[off] = (byte) c;
			return 1;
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
			// Non-positive values give 0 and values above the int range give Integer.MAX_VALUE:
			// "30000" gives 30000, -5 gives 0. Text that is not a number also gives 0.
			return (l <= 0) ? 0 : (int) Math.min(l, Integer.MAX_VALUE);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Unlike disconnect(), this leaves out and in alone; the digest retry replaces them right
	 * after.
	 */
	private void closeSocket() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Closes the connection of the current request, if any. */
	public void disconnect() {
		// The fields are cleared before closing, so later calls on this request fail with
		// CONNECTION_CLOSED. The last request and response headers stay readable.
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
		// Credentials, request fields and cookies are kept for later requests.
		tempHdr = null;
	}

	/** The body stream handed to callers: closing it does not close the connection. */
	private static class BodyStream extends OutputStream {
		/**
		 * The buffer for the whole body, or the chunked request stream.
		 */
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
