/*
 * Reads server settings to decide whether authentication is skipped for mediator calls, and
 * whether the first path segment of a URL matches one name in a comma-separated list of
 * directives.
 */
package com.wm.app.b2b.server.util;

import com.wm.util.Config;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * This class provides some static helper methods to detect the invocation of a
 * mediator request.
 */
public class MediatorHelper {
	
    public static final boolean isSkipAuth() {
		return Config.getBooleanProperty(false, "watt.server.auth.skipForMediator");
	}

	public static final boolean isMediatorDirective(String url) {
		String directives = Config.getProperty("ws,mediator,gateway", "watt.server.mediator.directives");
		StringTokenizer tokenizer = new StringTokenizer(directives, ",");
		String dirurl = url;
		URL u = null;
		try {
			// A string that is not an absolute URL throws here. That exception is ignored and the
			// raw string is used as the path.
			u = new URL(url);
		} catch (Exception e) {
		}
		if (u != null) {
			dirurl = u.getPath();
		}
		if (dirurl.startsWith("/")) {
			dirurl = dirurl.substring(1);
		}
		int slash = dirurl.indexOf("/");
		String directive = dirurl;
		if (slash > -1) {
			directive = dirurl.substring(0, slash);
		}
		while (tokenizer.hasMoreTokens()) {
			String dir = tokenizer.nextToken();
			if (dir.equals(directive)) {
				return true;
			}
		}
		return false;
	}
}
