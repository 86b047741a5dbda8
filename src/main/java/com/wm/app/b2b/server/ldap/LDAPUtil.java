package com.wm.app.b2b.server.ldap;

import com.zallador.net.IPAddressUtil;
import com.wm.util.Config;

public class LDAPUtil {
	static final String EXTENDED_MESSAGES_PROP = "watt.server.ldap.extendedMessages";

	static final String DN_ESCAPE_CHARS_PROP = "watt.server.ldap.DNescapeChars";
	static final String DN_ESCAPE_PAIRS_PROP = "watt.server.ldap.DNescapePairs";
	static final String DN_STRIP_QUOTES_PROP = "watt.server.ldap.DNstripQuotes";
	static final String DN_ESCAPE_URL_PROP  = "watt.server.ldap.DNescapeURL";

	// String used to identify ldap/ldaps url
	static final String SERVER_URL_START = "ldap://";

	// extended by appending the configured value
	private static String gDNescapeChars = "";
	
	// extended by appending the configured value
	private static String gDNescapePairs = ",=+<>#;/\\";

	// set from a boolean
	private static boolean gDNstripQuotes = true;

	// set from a boolean
	private static boolean gDNescapeURL = false;

	static {
		String m;

		// The pairs list only grows: a configured value is appended to the built-in ",=+<>#;/\\"
		// set and never replaces it.
		m = Config.getProperty(DN_ESCAPE_PAIRS_PROP);
		if (m != null)
			gDNescapePairs += m;

		m = Config.getProperty(DN_ESCAPE_CHARS_PROP);
		if (m != null)
			gDNescapeChars += m;

		// Blank or missing values keep the default; any other text that is not "true" (ignoring
		// case) turns the flag off.
		m = Config.getProperty(DN_STRIP_QUOTES_PROP);
		if (m != null && m.trim().length() != 0)
			gDNstripQuotes = Boolean.valueOf(m);

		m = Config.getProperty(DN_ESCAPE_URL_PROP);
		if (m != null && m.trim().length() != 0)
			gDNescapeURL = Boolean.valueOf(m);
	}
	
	// Extended messages from LDAP during bind
	public static boolean extendedMessages() {
		String m = Config.getProperty(EXTENDED_MESSAGES_PROP);
		return m != null && Boolean.valueOf(m);
	}

	// Make a DN usable by IS/LDAP API
	protected static String escapeDN(String dn) {
		// Null, empty and whitespace-only input all give "" rather than null.
		if (dn == null || dn.length() == 0)
			return "";

		// trim
		char buf[] = dn.trim().toCharArray();

		// set up params
		int len = buf.length;
		// When URL escaping is off, ts is found by searching the untrimmed dn, so leading spaces
		// shift it right of the matching buf position.
		int start = 0;

		if (len == 0)
			return "";

		StringBuffer sb = new StringBuffer(len*2);
		
		// strip enclosing quotes
		if (gDNstripQuotes)
			if ((buf[0] == '"' || buf[0] == '\'') && buf[0] == buf[len-1]) {
				// With quotes on both ends, start skips the first one and len drops to exclude the
				// last, so "'cn=a'" is copied as cn=a.
				++start;
				--len;
			}

		// begin escapes at first equals
		int ts = start;

		// check for equals
		if (!gDNescapeURL)
			ts = dn.indexOf((int)'=', ts);

		// iterate over string
		for (int i = start; i < len; i++) {
			// check for pairs
			if (buf[i] == '\\' && i+1 < len &&
				gDNescapePairs.indexOf(buf[i+1]) != -1) {
				// A backslash followed by a listed pair character is already escaped and is copied
				// as both characters without escaping again.
				sb.append(buf[i]).append(buf[i+1]);
				i++;
			} else {
				// check for char
				if (i >= ts &&
					gDNescapeChars.indexOf(buf[i]) != -1)
					sb.append('\\');

				// If no '=' is present ts is -1, so every configured escape character in the
				// string is escaped.
				sb.append(buf[i]);
			}
		}

		return sb.toString();
	}

	public static String fixLdapsUrl(String url) {

		// skip the "ldaps://" prefix; sanity check host:port[/base]
		final int startIDX = 8;
		final int fileIDX = url.indexOf('/', startIDX);

		String host = "";
		String portStr = "";
		String path = "";
		final String hostport = (fileIDX == -1) ? url.substring(startIDX) : url.substring(startIDX, fileIDX);

		final String[] hostportArr = IPAddressUtil.splitHostAndPortString(hostport);
		host = hostportArr[0];
		if (hostportArr[1] != null && !hostportArr[1].isEmpty()) {
			portStr = hostportArr[1];
			if (fileIDX == -1) {
				// A missing path is normalized to "/" whether or not a port was given.
				path = "/";
			} else {
				path = url.substring(fileIDX);
			}
		} else {
			portStr = "636";
			if (fileIDX == -1) {
				path = "/";
			} else {
				path = url.substring(fileIDX);
			}
		}
		url = SERVER_URL_START + IPAddressUtil.concatHostAndPortString(host, portStr) + path;

		return url;
	}

}
