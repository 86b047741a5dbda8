package com.wm.security.csrf;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The state of the CSRF guard that request handling consults: the settings, the landing pages
 * that packages register, the header and footer scripts that put the secure token into pages,
 * and the decisions already made per page (the page cache), which a change of the settings
 * clears.
 */
public class CSRFGuardJS {

	private static CSRFGuardJS instance;

	/**
	 * volatile because setCSRFGuardConfig replaces the whole object and readers on other threads
	 * must see the new one.
	 */
	private volatile CSRFGuardConfig config = new CSRFGuardConfig();
	private volatile byte[] jsHeaderContent;
	private volatile byte[] jsFooterContent;
	/**
	 * Entries are only added. Resetting or replacing the settings does not remove them.
	 */
	private final Set<String> defaultLandingPages = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Keyed by the stripped, lower-case resource. It is cleared on every change of the settings,
	 * the scripts or the landing pages.
	 */
	private final Map<String, Boolean> insertCache = new ConcurrentHashMap<String, Boolean>();

	private CSRFGuardJS() {
	}

	/** Creates the shared instance, if there is none yet. */
	public static synchronized void initialize() {
		if (instance == null) {
			instance = new CSRFGuardJS();
		}
	}

	/** The shared instance, or null before initialize. */
	public static synchronized CSRFGuardJS getInstance() {
		return instance;
	}

	public void setJsHeaderContent(byte[] content) {
		this.jsHeaderContent = content;
		clearDSPCache();
	}

	public void setJsFooterContent(byte[] content) {
		this.jsFooterContent = content;
		clearDSPCache();
	}

	public void setCSRFGuardConfig(CSRFGuardConfig config) {
		// null installs the default settings, with the guard off.
		this.config = (config == null) ? new CSRFGuardConfig() : config;
		clearDSPCache();
	}

	/** Adds the landing pages of a package (as "Package/page") to those reached without a token. */
	public void setDefaultLandingPages(Set<String> pages) {
		if (pages != null) {
			defaultLandingPages.addAll(pages);
			clearDSPCache();
		}
	}

	/** Puts the settings back to the defaults: the guard off. */
	public void resetCSRFConfig() {
		// Overwrites the current object in place, so anyone else holding it sees the defaults too.
		config.setIData(new CSRFGuardConfig().getIData());
		clearDSPCache();
	}

	/** Forgets the decisions made per page, so they are made again with the current settings. */
	public void clearDSPCache() {
		insertCache.clear();
	}

	public boolean isCSRFGuardEnabled() {
		return config.isEnabled();
	}

	/** True when the guard is enabled and has the scripts that put the token into pages. */
	public boolean isCSRFGuardConfigured() {
		// Both scripts are needed. With the guard on but a script missing, no page gets them.
		return config.isEnabled() && jsHeaderContent != null && jsFooterContent != null;
	}

	/**
	 * True when a request for the resource (e.g. "invoke/folder:service" or
	 * "WmRoot/page.dsp") must carry the secure token: the guard is on and the resource is not a
	 * landing page.
	 */
	public boolean needToCheckToken(String resource) {
		if (!config.isEnabled() || resource == null) {
			return false;
		}
		return !isLandingPage(resource);
	}

	/** True when the User-Agent is one of the exempt non-browser clients. */
	public boolean isAgentAllowed(String userAgent) {
		if (userAgent == null) {
			return false;
		}
		return matchesAny(userAgent, config.getUserAgents());
	}

	/** True when the page sent for the resource must carry the token scripts. */
	public boolean needToInsertToken(String resource) {
		if (!isCSRFGuardConfigured() || resource == null) {
			return false;
		}
		// For example, "/WmRoot/Home.DSP?x=1" is cached as "wmroot/home.dsp" with the value true.
		String r = strip(resource).toLowerCase();
		Boolean cached = insertCache.get(r);
		if (cached == null) {
			cached = Boolean.valueOf(r.endsWith(".dsp") || r.endsWith(".html") || r.endsWith(".htm")
					|| r.endsWith("/"));
			insertCache.put(r, cached);
		}
		return cached.booleanValue();
	}

	private boolean isLandingPage(String resource) {
		String r = strip(resource);
		// Iterating a synchronizedSet requires holding its lock.
		synchronized (defaultLandingPages) {
			for (String page : defaultLandingPages) {
				// Package pages match exactly, ignoring case. Configured pages may use '*'.
				if (r.equalsIgnoreCase(strip(page))) {
					return true;
				}
			}
		}
		return matchesAny(r, config.getLandingPages());
	}

	/** The resource without its query and leading slashes. */
	private static String strip(String resource) {
		String r = resource;
		int q = r.indexOf('?');
		if (q >= 0) {
			r = r.substring(0, q);
		}
		while (r.startsWith("/")) {
			r = r.substring(1);
		}
		return r;
	}

	private static boolean matchesAny(String value, List<String> patterns) {
		for (String p : patterns) {
			String regex = "\\Q" + strip(p).replace("\\E", "\\E\\\\E\\Q").replace("*", "\\E.*\\Q") + "\\E";
			if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches()) {
				return true;
			}
		}
		return false;
	}
}
