package com.zallador.is.cors;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This class handles all CORS requests.
 * It loads CORS configuration parameters and validates CORS requests as per the configuration.
 */
public class CORSHandler {
	/**
	 * Both stay null until initialize() runs. getInstance() returns null before that, and the
	 * request methods need corsConfig to be set.
	 */
	private static CORSHandler _instance;
	private static CORSConfig corsConfig;
	
	/**
	 * To initialise the CORSHandler and populate corsConfig.
	 */
	public synchronized static void initialize() {
		// Synchronized so that concurrent first calls build only one handler.
		if (_instance == null) {
			_instance = new CORSHandler();
			if (corsConfig == null) {
				corsConfig = CORSConfig.getInstance();
			}
		}
	}

	/**
	 * 
	 * @return CORSHandler instance
	 */
	public static CORSHandler getInstance() {
		return _instance;
	}


	/**
	 * Validates a CORS request and sets the CORS response headers.
	 * 
	 * @param s
	 *            - HTTPState
	 * @throws CORSException
	 * @throws MethodNotAllowedException
	 */
	public void processRequest(HTTPState s) throws CORSException,
			MethodNotAllowedException {
		// Requests classified as OTHER pass through with no check and no headers set.
		CORSType requestType = CORSType.retrieve(s);
		// only for CORS requests the host validation will happen not for non-CORS requests
		if ((requestType == CORSType.PREFLIGHT)
				|| (requestType == CORSType.ACTUAL)) {
			// The host is checked before the origin, so a wrong host is rejected even when the
			// origin is allowed.
			String host = s.getRequestFieldValue("Host");
			if (!corsConfig.isValidHost(host)) {
				// Warning 8003 under facility 152 pairs with bundle key ISS.0152.8003; 8001 and
				// 8002 below follow the same scheme.
				JournalLogger.logWarning(Integer.parseInt("8003"), 152,
						host);
				String message = BundleUtil.getString(getBundle(),
						"ISS.0152.8003");
				throw new CORSException(message);
			}
		}

		if (requestType == CORSType.ACTUAL) {
			processActualRequest(s);
		} else if (requestType == CORSType.PREFLIGHT) {
			processPreflightRequest(s);
		}
	}

	/**
	 * 
	 * @param s - HTTPState
	 * @throws CORSException
	 */
	private void processActualRequest(HTTPState s) throws CORSException {
		String origin = s.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN
				.getValue());
		if (!corsConfig.isAllowedOrigin(origin)) {
			JournalLogger.logWarning(Integer.parseInt("8001"), 152,
					origin);
			String message = BundleUtil.getString(getBundle(),
					"ISS.0152.8001");
			throw new CORSException(message);
		}

		// The request's own origin is echoed, even when any origin is allowed.
		s.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(),
				origin);
		if (corsConfig.isSupportsCredntials()) {
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
		}

		String exposedHeaders = convertToString(
				corsConfig.getExposedHeaders(), ",");
		if (!exposedHeaders.isEmpty()) {
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_EXPOSED_HEADERS.getValue(),
					exposedHeaders);
		}
		return;
	}

	/**
	 * 
	 * @param s - HTTPState
	 * @throws CORSException
	 * @throws MethodNotAllowedException
	 */
	private void processPreflightRequest(HTTPState s) throws CORSException,
			MethodNotAllowedException {
		String origin = s.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN
				.getValue());
		// The method and headers are parsed before the origin is checked, so a parse failure
		// surfaces first.
		HTTPMethod requestMethod = HTTPMethod
				.valueOf(s.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_METHOD
						.getValue()));
		String[] requestHeaderValues = parseMultipleHeaderValues(s
				.getRequestFieldValue(CORSHeaders.REQUEST_ACCESS_HEADERS
						.getValue()));

		if (!corsConfig.isAllowedOrigin(origin)) {
			JournalLogger.logWarning(Integer.parseInt("8001"), 152,
					origin);
			String message = BundleUtil.getString(getBundle(),
					"ISS.0152.8001");
			throw new CORSException(message);

		}
		if (!corsConfig.isSupportedMethod(requestMethod)) {
			throw new MethodNotAllowedException();

		}
		// The first unsupported requested header rejects the whole preflight.
		for (String header : requestHeaderValues) {
			if (!corsConfig.isSupportedHeader(header)) {
				JournalLogger.logWarning(Integer.parseInt("8002"), 152,
						header);
				String message = BundleUtil.getString(getBundle(),
						"ISS.0152.8002");
				throw new CORSException(message);
			}
		}

		String supportedHeaders = convertToString(
				corsConfig.getSupportedHeaders(), ",");

		// Browsers refuse "*" together with credentials, so with credentials on, the origin is
		// echoed.
		if (corsConfig.isSupportsCredntials()) {
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
		} else if (corsConfig.isAllowAnyOrigin()) {
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), "*");
		} else {
			s.setResponseFieldValue(
					CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
		}

		// Zero or the default -1 leaves this header out.
		if (corsConfig.getMaxAge() > 0) {
			s.setResponseFieldValue(CORSHeaders.RESPONSE_MAX_AGE.getValue(),
					Integer.toString(corsConfig.getMaxAge()));
		}

		if (!supportedHeaders.isEmpty()) {
			// Lists every configured header, not just the requested ones.
			s.setResponseFieldValue(CORSHeaders.RESPONSE_ALLOW_HEADERS
					.getValue(), supportedHeaders);
		}
		// Always sent, listing every configured method.
		s.setResponseFieldValue(
				CORSHeaders.RESPONSE_ALLOW_METHODS.getValue(),
				convertToString(corsConfig.getSupportedMethods(), ","));

	}

	/**
	 * Splits a header value on commas and whitespace.
	 */
	private String[] parseMultipleHeaderValues(String headerValue) {
		// Null or blank input yields no values, so a preflight without
		// Access-Control-Request-Headers passes the header check.
		if (headerValue == null || headerValue.trim().isEmpty()) {
			return new String[0];
		}
		return headerValue.trim().split("\\s*,\\s*|\\s+");
	}

	/**
	 * Joins the elements of the set with the given separator.
	 */
	private String convertToString(Set set, String sep) {
		String str = "";
		// Order follows set iteration, which HashSet does not fix: {a, b} may give "a,b" or "b,a".
		// An empty set gives "".
		Iterator it = set.iterator();
		while (it.hasNext()) {
			str += it.next().toString();
			if (it.hasNext()) {
				str += sep;
			}
		}
		return str;
	}

	/**
	 * Returns the CORS headers to add to the response; empty for non-CORS requests
	 * and for origins that are not allowed.
	 */
	public Map<String, String> getCORSResponseHeaders(HTTPState s) {
		// Unlike processRequest, this skips the host check and returns an empty map instead of
		// throwing.
		Map<String, String> map = new HashMap<String, String>();
		CORSType requestType = CORSType.retrieve(s);
		// add allow-origin header for cors requests
		if (requestType == CORSType.OTHER) {
			return map;
		}
		String origin = s.getRequestFieldValue(CORSHeaders.REQUEST_ORIGIN
				.getValue());
		// A missing Origin is caught here, before isAllowedOrigin runs.
		if (origin == null || !corsConfig.isAllowedOrigin(origin)) {
			return map;
		}
		if (corsConfig.isSupportsCredntials()) {
			map.put(CORSHeaders.RESPONSE_ALLOW_CREDENTIALS.getValue(), "true");
			// always return origin
			map.put(
					CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), origin);
		} else if (corsConfig.isAllowAnyOrigin()) { // origins config contains *
													// or r:.* or r:.+
			map.put(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(), "*");
		} else {
			map.put(CORSHeaders.RESPONSE_ALLOW_ORIGIN.getValue(),
					origin);
		}

		// add exposed headers header key to map
		String exposedHeaders = convertToString(
				corsConfig.getExposedHeaders(), ",");
		if (!exposedHeaders.isEmpty()) {
			map.put(CORSHeaders.RESPONSE_EXPOSED_HEADERS.getValue(),
					exposedHeaders);
		}
		return map;

	}

	private static ResourceBundle getBundle() {
		// Messages use the locale of the current invoke state.
		return BundleUtil.getBundle(
				"com.zallador.is.cors.resources.CORSErrorBundle",
				InvokeState.getCurrentLocale());

	}
}
