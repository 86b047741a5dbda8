package com.zallador.is.cors;

import com.wm.app.b2b.server.HTTPState;

public enum CORSType {
	ACTUAL, PREFLIGHT, OTHER;
	public static CORSType retrieve(HTTPState s) {
		String host = s.getHostAndPortInfo();
		String origin = s.getRequestFieldValue("Origin");
		// A request counts as CORS only when Origin is present and differs, ignoring case, from
		// the host-and-port value.
		if (s.getRequestFieldValue("Origin") == null || host == null) {
			return OTHER;// non-CORS
		} else if (host.equalsIgnoreCase(origin)) {
			return OTHER;// non-CORS
		} else if (s.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_METHOD
				.getValue()) != null && s.getRequestType() == 5) { // OPTIONS request
			// Reached only for OPTIONS carrying Access-Control-Request-Method; an OPTIONS without
			// it is ACTUAL.
			return PREFLIGHT;// CORS, preflight
		} else {
			return ACTUAL;// CORS, actual
		}
	}
}
