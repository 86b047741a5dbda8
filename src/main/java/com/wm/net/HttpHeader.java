package com.wm.net;

import com.wm.resources.HttpMessageBundle;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header of an HTTP message: the request line (method, URL, version) of a request or the
 * status line (version, code, message) of a response, followed by its fields in the order they
 * were read or added. Field names are matched without regard to case.
 * <p>
 * The request type codes index reqStrType: 0 GET, 1 PUT, 2 POST, 3 HEAD, 4 TRACE, 5 OPTIONS,
 * 6 DELETE, 7 CONNECT, 8 PATCH; -1 is a method not in that list.
 */
public class HttpHeader {

	/** Header of a request. */
	public static final int REQUEST = 1;
	/** Header of a response. */
	public static final int RESPONSE = 2;

	/** Method names, indexed by request type code. */
	public static final String[] reqStrType = {
		"GET", "PUT", "POST", "HEAD", "TRACE", "OPTIONS", "DELETE", "CONNECT", "PATCH"
	};

	/** Longest request, status or field line accepted when reading. */
	private static final int MAX_LINE = 64 * 1024;
	/** Most fields accepted in one header when reading. */
	private static final int MAX_FIELDS = 1000;

	private static final String RG_BEGIN = "SAG-RG-BEGIN";

	private final int type;
	private String version = "HTTP/1.1";
	private int requestType = -1;
	private String method;
	private String requestUrl;
	private String url;
	private int responseCode = 200;
	private String responseMessage = "OK";
	private final List<String[]> fields = new ArrayList<String[]>();

	/**
	 * @param type REQUEST (1) or RESPONSE (2)
	 */
	public HttpHeader(int type) {
		this.type = type;
	}

	/**
	 * A header for the response to a request for the given URL.
	 */
	public HttpHeader(int type, String url) {
		this(type);
		this.url = url;
	}

	/**
	 * A copy of the given header that can be changed without changing the original.
	 */
	public HttpHeader(HttpHeader other) {
		this.type = other.type;
		this.version = other.version;
		this.requestType = other.requestType;
		this.method = other.method;
		this.requestUrl = other.requestUrl;
		this.url = other.url;
		this.responseCode = other.responseCode;
		this.responseMessage = other.responseMessage;
		for (String[] f : other.fields) {
			// Each name/value pair is copied, because setField writes values in place and would
			// otherwise change the original.
			fields.add(new String[] { f[0], f[1] });
		}
	}

	/** True for a request header, false for a response header. */
	boolean isRequest() {
		// Any type other than RESPONSE counts as a request here, while getURL tests for REQUEST
		// exactly.
		return type != RESPONSE;
	}

	// ------------------------------------------------------------------ request and status line

	/** Returns the request type code, or -1 for an unknown method or a response header. */
	public int getRequestType() {
		return requestType;
	}

	/** Sets the request method by type code. */
	public void setRequestType(int requestType) {
		this.requestType = requestType;
		// A code outside 0..8 clears the method, and toBytes then writes GET.
		this.method = (requestType >= 0 && requestType < reqStrType.length) ? reqStrType[requestType] : null;
	}

	/** Returns the URL of the request line. */
	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/** Replaces the URL of the request line, as after resolving an alias. */
	public void overwriteReqUrl(String newUrl) {
		this.requestUrl = newUrl;
	}

	/**
	 * Returns the URL this header belongs to: the request URL of a request, or the URL of the
	 * request that a response header was made for.
	 */
	public String getURL() {
		if (type == REQUEST) {
			return requestUrl;
		}
		return url;
	}

	/** Returns the protocol version text, e.g. "HTTP/1.1". */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the protocol version by its minor number: 0 for HTTP/1.0, 1 for HTTP/1.1.
	 */
	public void setHttpVersion(int minor) {
		// Any minor number other than 0 gives HTTP/1.1.
		version = (minor == 0) ? "HTTP/1.0" : "HTTP/1.1";
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** Sets the status code, with the standard message for it. */
	public void setResponseCode(int code) {
		this.responseCode = code;
		// A code with no standard message gets an empty one.
		this.responseMessage = reasonPhrase(code);
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String msg) {
		this.responseMessage = msg;
	}

	/** Sets the status code and message; a null message takes the standard one. */
	public void setResponse(int code, String msg) {
		this.responseCode = code;
		this.responseMessage = (msg != null) ? msg : reasonPhrase(code);
	}

	/** True when the request asks for a 100 Continue before it sends its body. */
	public boolean expectsContinue() {
		String expect = getFieldValue("Expect");
		return expect != null && expect.trim().equalsIgnoreCase("100-continue");
	}

	/** True when the body is sent with chunked transfer encoding. */
	public boolean isChunked() {
		String te = getFieldValue("Transfer-Encoding");
		// This is a case-insensitive substring test, so "gzip, chunked" also counts as chunked.
		return te != null && te.toLowerCase().indexOf("chunked") >= 0;
	}

	// ------------------------------------------------------------------ fields

	public int getNumFields() {
		return fields.size();
	}

	public String getFieldName(int i) {
		return (i >= 0 && i < fields.size()) ? fields.get(i)[0] : null;
	}

	/** Same as getFieldName: the name of the i-th field. */
	public String getFieldAttribute(int i) {
		return getFieldName(i);
	}

	public String getFieldValue(int i) {
		return (i >= 0 && i < fields.size()) ? fields.get(i)[1] : null;
	}

	/** Returns the value of the first field with that name, or null. */
	public String getFieldValue(String name) {
		if (name == null) {
			return null;
		}
		for (String[] f : fields) {
			if (name.equalsIgnoreCase(f[0])) {
				return f[1];
			}
		}
		return null;
	}

	/** Adds a field, keeping any others of the same name. */
	public void addField(String name, String value) {
		// A null name is dropped silently; a null value is kept and written as an empty value.
		if (name != null) {
			fields.add(new String[] { name, value });
		}
	}

	public void addField(String name, int value) {
		addField(name, Integer.toString(value));
	}

	/**
	 * Sets the value of the first field with that name and drops the others of that name; adds
	 * the field when there is none.
	 */
	public void setField(String name, String value) {
		if (name == null) {
			return;
		}
		boolean set = false;
		for (int i = 0; i < fields.size(); i++) {
			String[] f = fields.get(i);
			if (name.equalsIgnoreCase(f[0])) {
				if (!set) {
					f[1] = value;
					set = true;
				} else {
					// Stepping i back keeps the loop on the field that moved into the removed
					// slot.
					fields.remove(i--);
				}
			}
		}
		if (!set) {
			fields.add(new String[] { name, value });
		}
	}

	/** Removes every field with that name. */
	public void clearField(String name) {
		if (name == null) {
			return;
		}
		// Walking backwards lets removals leave the indices still to be visited unchanged.
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (name.equalsIgnoreCase(fields.get(i)[0])) {
				fields.remove(i);
			}
		}
	}

	/** Removes the i-th field. */
	public void clearField(int i) {
		if (i >= 0 && i < fields.size()) {
			fields.remove(i);
		}
	}

	/**
	 * Removes the fields with that name whose value starts with the given prefix, e.g. the
	 * Set-Cookie field that carries the session id.
	 */
	public void clearSessionCookie(String name, String prefix) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			String[] f = fields.get(i);
			// A null name matches nothing; once a field matches, the prefix must not be null.
			if (f[0].equalsIgnoreCase(name) && f[1] != null && f[1].trim().startsWith(prefix)) {
				fields.remove(i);
			}
		}
	}

	/**
	 * Returns the fields as a name to value map in header order; for a repeated name the values
	 * are joined with ", ". The map is a copy.
	 */
	public Map<String, String> getFieldsMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String[] f : fields) {
			// Keys keep the exact case of the name, so "Accept" and "accept" stay separate
			// entries. Two Set-Cookie fields "a=1" and "b=2" give "a=1, b=2".
			String old = map.get(f[0]);
			map.put(f[0], (old == null) ? f[1] : old + ", " + f[1]);
		}
		return map;
	}

	/**
	 * Returns the header as Values: "status" and "statusMessage" for a response, "method",
	 * "url" and "version" for a request, and one entry per field name (the last value wins).
	 */
	public Values getValues() {
		Values v = new Values();
		if (type == RESPONSE) {
			v.put("status", Integer.toString(responseCode));
			v.put("statusMessage", responseMessage);
		} else {
			v.put("method", method);
			v.put("url", requestUrl);
		}
		v.put("version", version);
		for (String[] f : fields) {
			v.put(f[0], f[1]);
		}
		return v;
	}

	// ------------------------------------------------------------------ reading and writing

	/**
	 * Reads the request or status line and the fields from the stream, up to the blank line that
	 * ends the header, and readies the stream to read the body the header describes.
	 * <p>
	 * End of stream before a request line throws EOFException; before a status line the stream
	 * is marked as holding no valid response (see HttpInputStream.isResponseValid).
	 */
	public void read(HttpInputStream in) throws IOException {
		in.setHeader(this);
		// Fields from an earlier read of this object are dropped first, so it can be reused.
		fields.clear();
		String line = in.readHeaderLine(MAX_LINE);
		// Blank lines before the first line are skipped, and so is the marker that starts each
		// request on a reverse gateway connection.
		while (line != null && (line.length() == 0 || (in.isRGConnection() && RG_BEGIN.equals(line)))) {
			line = in.readHeaderLine(MAX_LINE);
		}
		// A response with nothing to read is marked invalid and returns without an exception; a
		// request throws.
		if (line == null) {
			if (type == RESPONSE) {
				in.setResponseValid(false);
				return;
			}
			throw new EOFException("Connection closed before an HTTP request was read");
		}
		if (type == RESPONSE) {
			parseStatusLine(line);
		} else {
			parseRequestLine(line);
		}
		String[] last = null;
		while (true) {
			line = in.readHeaderLine(MAX_LINE);
			if (line == null || line.length() == 0) {
				break;
			}
			char c = line.charAt(0);
			// A line starting with a space or tab before any field is not folded; it falls through
			// to the colon check and is rejected.
			if ((c == ' ' || c == '\t') && last != null) {
				// folded continuation of the previous field
				String more = line.trim();
				// The joined value may reach at most MAX_LINE characters, counting the single
				// joining space.
				if (last[1].length() + 1 + more.length() > MAX_LINE) {
					throw badRequest();
				}
				last[1] = last[1] + " " + more;
				continue;
			}
			int colon = line.indexOf(':');
			// No colon, or a colon first (an empty name), is rejected as a bad request.
			if (colon <= 0) {
				throw badRequest();
			}
			// Only distinct field lines count toward MAX_FIELDS; folded lines do not.
			if (fields.size() >= MAX_FIELDS) {
				throw badRequest();
			}
			last = new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() };
			fields.add(last);
		}
		// The stream is marked valid only after the blank line that ends the header has been read.
		in.setResponseValid(true);
		in.headerRead();
	}

	private void parseRequestLine(String line) throws HttpFormatException {
		// Runs of spaces or tabs separate the parts. "GET /a HTTP/1.1" gives three parts; "GET /a"
		// gives two and is taken as HTTP/0.9.
		String[] parts = line.trim().split("[ \t]+");
		if (parts.length < 2 || parts.length > 3) {
			throw badRequest();
		}
		method = parts[0];
		// The type is reset because the object may have been read before. The match is
		// case-sensitive, so "get" keeps -1, and the method text is kept as sent.
		requestType = -1;
		for (int i = 0; i < reqStrType.length; i++) {
			if (reqStrType[i].equals(method)) {
				requestType = i;
				break;
			}
		}
		requestUrl = parts[1];
		if (parts.length == 3) {
			if (!parts[2].startsWith("HTTP/")) {
				throw badRequest();
			}
			version = parts[2];
		} else {
			version = "HTTP/0.9";
		}
	}

	private void parseStatusLine(String line) throws HttpFormatException {
		String s = line.trim();
		int sp = s.indexOf(' ');
		// A malformed status line answers 502, where a malformed request answers 400.
		if (!s.startsWith("HTTP/") || sp < 0) {
			throw new HttpFormatException(HttpMessageBundle.class, "28", "", 502);
		}
		version = s.substring(0, sp);
		String rest = s.substring(sp + 1).trim();
		int sp2 = rest.indexOf(' ');
		// "HTTP/1.1 200 OK" gives code 200 and message "OK"; "HTTP/1.1 204" gives code 204 and an
		// empty message.
		String code = (sp2 < 0) ? rest : rest.substring(0, sp2);
		try {
			responseCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			throw new HttpFormatException(HttpMessageBundle.class, "28", "", 502);
		}
		responseMessage = (sp2 < 0) ? "" : rest.substring(sp2 + 1).trim();
	}

	private static HttpFormatException badRequest() {
		return new HttpFormatException(HttpMessageBundle.class, "24", "", 400);
	}

	/**
	 * Writes this header to the stream, which from then on sends its body as this header
	 * describes (chunked or not).
	 */
	public void write(HttpOutputStream out) throws IOException {
		out.setHeader(this);
		out.writeHeader(false);
	}

	/** Returns the header as it is sent: the first line, the fields and the closing blank line. */
	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder(256);
		if (type == RESPONSE) {
			sb.append(version).append(' ').append(responseCode).append(' ');
			if (responseMessage != null) {
				sb.append(oneLine(responseMessage));
			}
		} else {
			// A null method is written as GET and a null URL as "/".
			String m = (method != null) ? method : "GET";
			sb.append(m).append(' ').append(requestUrl == null ? "/" : requestUrl).append(' ').append(version);
		}
		sb.append("\r\n");
		for (String[] f : fields) {
			sb.append(f[0]).append(": ").append(f[1] == null ? "" : oneLine(f[1])).append("\r\n");
		}
		sb.append("\r\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(sb.length());
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			// Each char becomes one byte; chars above 255 become '?'. toString decodes the bytes
			// as ISO-8859-1, so it shows exactly the bytes sent.
			bytes.write(c < 256 ? c : '?');
		}
		return bytes.toByteArray();
	}

	/** Keeps a value on one line, so a value cannot add fields of its own. */
	private static String oneLine(String s) {
		if (s.indexOf('\r') < 0 && s.indexOf('\n') < 0) {
			return s;
		}
		// Each CR and LF becomes one space, so "a\r\nb" becomes "a  b".
		return s.replace('\r', ' ').replace('\n', ' ');
	}

	public String toString() {
		return new String(toBytes(), StandardCharsets.ISO_8859_1);
	}

	/** The standard message of a status code. */
	static String reasonPhrase(int code) {
		switch (code) {
		case 100: return "Continue";
		case 101: return "Switching Protocols";
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 204: return "No Content";
		case 206: return "Partial Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 307: return "Temporary Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 408: return "Request Timeout";
		case 411: return "Length Required";
		case 413: return "Payload Too Large";
		case 415: return "Unsupported Media Type";
		case 417: return "Expectation Failed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		default: return "";
		}
	}
}
