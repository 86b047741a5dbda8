package com.zallador.is.cors;

import com.wm.util.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads CORS configuration properties from server.cnf and provides methods for the CORS handler
 * to query the different config values which were retrieved from these properties.
 * The following properties are read for CORS:
 * watt.server.cors.enabled=
 * watt.server.cors.host=
 * watt.server.cors.allowedOrigins=
 * watt.server.cors.supportedMethods=
 * watt.server.cors.supportedHeaders=
 * watt.server.cors.exposedHeaders=
 * watt.server.cors.supportsCredentials=
 * watt.server.cors.maxAge=
 *
 */
public class CORSConfig {
	/**
	 * Built eagerly at class load, so server.cnf is read once; later property changes take effect
	 * only when populate() runs again.
	 */
	private static CORSConfig _instance = new CORSConfig();
	private Set<String> allowedOrigins;
	private List<Pattern> allowedRegexOrigins;
	private boolean allowAnyOrigin;
	private Set<String> supportedHeaders;
	// Exposed Headers
	private Set<String> exposedHeaders;
	private Set<HTTPMethod> supportedMethods;
	private boolean supportsCredntials;
	private int maxAge;
	private boolean corsEnabled;

	private static final String ALLOW_ORIGINS = "watt.server.cors.allowedOrigins";
	private static final String SUPPORT_METHODS = "watt.server.cors.supportedMethods";
	private static final String SUPPORT_HEADERS = "watt.server.cors.supportedHeaders";
	private static final String EXPOSED_HEADERS = "watt.server.cors.exposedHeaders";
	private static final String SUPPORT_CREDENTIALS = "watt.server.cors.supportsCredentials";
	private static final String MAX_AGE = "watt.server.cors.maxAge";
	private static final String CORS_HOST = "watt.server.cors.host";
	private static final String ENABLE_CORS = "watt.server.cors.enabled";

	private CORSConfig() {
		populate();
	}

	/**
	 * 
	 * @return CORSConfig instance
	 */
	public static CORSConfig getInstance() {
		if (_instance == null) {
			_instance = new CORSConfig();
		}
		return _instance;
	}

	/**
	 * This method returns true if no host is configured in server.cnf or if the
	 * given host equals the configured one.
	 *
	 * @param host
	 * @return true if host is a valid host
	 */
	public boolean isValidHost(String host) {
		// Read on every call rather than cached by populate(). An empty setting accepts any host.
		// Otherwise the whole Host value, port included if the client sent one, must match,
		// ignoring case.
		String configHost = Config.getProperty("", CORS_HOST);
		if (configHost.isEmpty()) {
			return true;
		} else if (configHost.equalsIgnoreCase(host)) {
			return true;
		}
		return false;
	}

	/**
	 * To check whether the given header is supported or not
	 *
	 * @param header
	 * @return true if header is supported
	 */
	public boolean isSupportedHeader(String header) {
		// Exact, case-sensitive lookup: "content-type" does not match a configured "Content-Type".
		if (supportedHeaders.contains(header)) {

			return true;
		}
		return false;
	}

	/**
	 * To check whether the given Method is supported or not
	 *
	 * @param method
	 * @return true if method is supported
	 */
	public boolean isSupportedMethod(HTTPMethod method) {
		if (supportedMethods.contains(method)) {
			return true;
		}
		return false;
	}

	/**
	 * To check whether the given origin is allowed or not.
	 *
	 * @param origin
	 * @return true if origin is allowed
	 */
	public boolean isAllowedOrigin(String origin) {
		if (allowAnyOrigin) {
			return true;
		}
		// check if origin is configured
		if (!allowedOrigins.isEmpty() && allowedOrigins.contains(origin)) {
			return true;
		}

		// check if origin matches with any of the configured pattern
		if (!allowedRegexOrigins.isEmpty()) {
			for (Pattern allowed : allowedRegexOrigins) {
				Matcher matcher = allowed.matcher(origin);
				if (matcher.matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method returns true only if watt.server.cors.enabled is true
	 * 
	 * @return corsEnabled
	 */
	public boolean isCorsEnabled() {
		return corsEnabled;
	}

	/**
	 * This methods sets corsEnabled to true or false.
	 * 
	 * @param corsEnabled
	 */
	public void setCorsEnabled(boolean corsEnabled) {
		this.corsEnabled = corsEnabled;
	}

	/**
	 * This returns true iff allowed Origins is "*", "r:.*" or "r:.+" in server.cnf
	 *
	 * @return allowAnyOrigin
	 */
	public boolean isAllowAnyOrigin() {
		return allowAnyOrigin;
	}

	public Set<String> getSupportedHeaders() {
		return supportedHeaders;
	}

	public Set<String> getExposedHeaders() {
		return exposedHeaders;
	}

	public Set<HTTPMethod> getSupportedMethods() {
		return supportedMethods;
	}

	public boolean isSupportsCredntials() {
		return supportsCredntials;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void populate() {

		// Rebuilds every setting from server.cnf. Each collection is replaced by a new one, so
		// sets already returned by the getters keep their old contents.
		String originConfig = Config.getProperty("", ALLOW_ORIGINS);

		// process allowed origins
		allowedOrigins = new HashSet<String>();
		allowedRegexOrigins = new ArrayList<Pattern>();
		if (originConfig.isEmpty()) {
			// if no allowed origin is configured, disable all origins
			allowAnyOrigin = false;
		} else if ("*".equals(originConfig)) {
			// if all origins are allowed, we can ignore all other origins
			allowAnyOrigin = true;
		} else if ("r:.*".equals(originConfig) || "r:.+".equals(originConfig)) {
			// "r:.*" and "r:.+" are treated like "*"
			allowAnyOrigin = true;
		} else {
			allowAnyOrigin = false;
			String[] urls = parseString(originConfig);
			for (String url : urls) {
				if (url.startsWith("r:")) {
					// A bare "r:" has no pattern and is skipped. An invalid regex makes
					// Pattern.compile throw, which stops populate().
					if (url.length() > 2) {
						Pattern pattern = Pattern.compile(url.substring(2));
						allowedRegexOrigins.add(pattern);
					}
				} else {
					allowedOrigins.add(url);
				}
			}
		}

		// process allowed methods
		String methodConfig = Config.getProperty("", SUPPORT_METHODS);
		// An empty setting means all methods: "GET,POST,HEAD,PUT,DELETE,OPTIONS".
		methodConfig = methodConfig.isEmpty() ? HTTPMethod.getValuesAsString()
				: methodConfig;
		String[] methodNames = parseString(methodConfig);
		supportedMethods = new HashSet<HTTPMethod>();
		for (String name : methodNames) {
			// valueOf is case-sensitive. "get" or an unknown name throws IllegalArgumentException
			// and stops populate().
			supportedMethods.add(HTTPMethod.valueOf(name));
		}

		// process allowed headers
		String[] headers = parseString(Config.getProperty("", SUPPORT_HEADERS));
		supportedHeaders = new HashSet<String>();
		for (String header : headers) {
			supportedHeaders.add(header);
		}

		// process allowed exposed headers
		String[] expHeaderArray = parseString(Config.getProperty("",
				EXPOSED_HEADERS));
		exposedHeaders = new HashSet<String>();
		for (String expHeader : expHeaderArray) {
			exposedHeaders.add(expHeader);
		}

		// process supports credentials
		supportsCredntials = Config.getBooleanProperty(false,
				SUPPORT_CREDENTIALS);

		// process max age
		maxAge = Config.getIntProperty(-1, MAX_AGE);

		// process CORS enable
		corsEnabled = Config.getBooleanProperty(false, ENABLE_CORS);
	}

	private String[] parseString(String str) {
		// Trimming first keeps a leading separator from producing an empty first item. Splits on
		// commas with optional spaces or on runs of whitespace: " a, b  c " gives [a, b, c], while
		// "a,,b" keeps an empty middle item.
		String str1 = str.trim();
		if (str1.isEmpty()) {
			return new String[0];
		}
		return str1.split("\\s*,\\s*|\\s+");
	}
}
