package com.centrasite.resourceaccess.factory;

/**
 * Stand-in for the registry client's resource access factory. The JAAS contexts it gives
 * are those the registry client logs in with; the stand-in registry is kept in files and
 * opened without a login, so it needs no context and gives none (null).
 */
public class ResourceAccessManagerFactory {

	public static String getJAASConfiguration(String url, String[] contextNames) {
		return null;
	}
}
