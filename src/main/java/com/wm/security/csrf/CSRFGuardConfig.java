package com.wm.security.csrf;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the CSRF guard, as kept in config/csrfguard.cnf and edited on the
 * administration screen:
 * <ul>
 * <li>csrfGuardEnabled: "true" to check requests for the secure token (default false);</li>
 * <li>action: what to do with a request without a valid token, "DENY" (default) or "REDIRECT"
 * (answer with the page again, carrying the token);</li>
 * <li>userAgents: the User-Agent values (one a line or comma separated, '*' as wildcard) of the
 * non-browser clients whose requests are not checked;</li>
 * <li>landingPages: the pages (one a line or comma separated, '*' as wildcard) that are reached
 * without a token, such as the pages users open first.</li>
 * </ul>
 */
public class CSRFGuardConfig {

	public static final String KEY_ENABLED = "csrfGuardEnabled";
	public static final String KEY_ACTION = "action";
	public static final String KEY_USER_AGENTS = "userAgents";
	public static final String KEY_LANDING_PAGES = "landingPages";

	public static final String ACTION_DENY = "DENY";
	public static final String ACTION_REDIRECT = "REDIRECT";

	private boolean enabled;
	private String action = ACTION_DENY;
	private String userAgents = "";
	private String landingPages = "";

	/** The default settings: guard off, deny on a bad token, no exempt agents or pages. */
	public CSRFGuardConfig() {
	}

	/** Takes the settings of the given IData; a setting it lacks keeps its current value. */
	public synchronized void setIData(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor c = data.getCursor();
		try {
			Object en = IDataUtil.get(c, KEY_ENABLED);
			if (en != null) {
				// Any value other than "true", in any case, turns the guard off.
				enabled = "true".equalsIgnoreCase(en.toString().trim());
			}
			String act = IDataUtil.getString(c, KEY_ACTION);
			if (act != null && act.trim().length() > 0) {
				// Upper-cased. A value other than DENY or REDIRECT is kept as given, and a blank
				// one keeps the current action.
				action = act.trim().toUpperCase();
			}
			String agents = IDataUtil.getString(c, KEY_USER_AGENTS);
			if (agents != null) {
				// An empty string is taken and clears the list. Only a missing key keeps the
				// current value.
				userAgents = agents;
			}
			String pages = IDataUtil.getString(c, KEY_LANDING_PAGES);
			if (pages != null) {
				// As for userAgents: an empty string clears, a missing key keeps.
				landingPages = pages;
			}
		} finally {
			c.destroy();
		}
	}

	/** The settings as an IData, as saved to the config file. */
	public synchronized IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		try {
			// Saved as the string "true" or "false", which setIData reads back.
			IDataUtil.put(c, KEY_ENABLED, Boolean.toString(enabled));
			IDataUtil.put(c, KEY_ACTION, action);
			IDataUtil.put(c, KEY_USER_AGENTS, userAgents);
			IDataUtil.put(c, KEY_LANDING_PAGES, landingPages);
		} finally {
			c.destroy();
		}
		return data;
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	/** "DENY" or "REDIRECT". */
	public synchronized String getActionToPerform() {
		return action;
	}

	/** The exempt User-Agent patterns. */
	public synchronized List<String> getUserAgents() {
		// A new list on each call, so changing it does not change the settings.
		return split(userAgents);
	}

	/** The configured landing page patterns. */
	public synchronized List<String> getLandingPages() {
		return split(landingPages);
	}

	private static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			// Line breaks and commas both separate, and blank parts are dropped, so "a, b\n\nc,"
			// gives [a, b, c].
			for (String part : s.split("[\\r\\n,]+")) {
				String p = part.trim();
				if (p.length() > 0) {
					list.add(p);
				}
			}
		}
		return list;
	}
}
