/*
 * Reads a Terracotta license file and caches three values in static fields: whether it grants
 * off-heap memory, whether it grants server array, and its expiration date. init() takes the path
 * from a system property, or from a default under the server's common config directory. It
 * publishes that path under org.terracotta.license.path and then calls init(String) to parse the
 * file. isInitialized is set only after a file has been read, so a call made while the file is
 * missing leaves a later call free to parse it.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class EhcacheLicenseUtil {

	private static boolean isBigMemoryLicensed = false;
	private static boolean isTSALicensed = false;

	private static String expirationDate = "";

	/**
	 * Set only after a license file was fully read; both init methods skip their work once it is
	 * true.
	 */
	protected static boolean isInitialized = false;

	public static final String WATT_TC_LICENSE_FILE_PROP = "watt.server.terracotta.license.path";
	public static final String TC_LICENSE_FILE_PROP = "org.terracotta.license.path";

	public static String getDefaultLicenseFile() {

		Resources resource = Server.getResources();
		String tcLicenseFile = "terracotta-license.key";
		// Without server resources the bare file name is returned, which resolves against the
		// working directory.
		if (null != resource)
			return new File(resource.getCommonConfDir(), tcLicenseFile).getAbsolutePath();

		return tcLicenseFile;

	}

	public static void init() throws IOException {
		
		if(!isInitialized) {
			String licensePath = System.getProperty(WATT_TC_LICENSE_FILE_PROP);
			if (null == licensePath || licensePath.length() == 0) {
				licensePath = getDefaultLicenseFile();
				File keyFile = new File(licensePath);
				// The default path is recorded in the server config only when the file exists, yet
				// it is passed on to the system property and to parsing either way.
				if (keyFile.exists()) {
					Config.setProperty(WATT_TC_LICENSE_FILE_PROP, licensePath);
				}
			}
	
			System.setProperty(TC_LICENSE_FILE_PROP, licensePath);
			init(licensePath);
		}

	}

	/**
	 * Reads the licensed capabilities and the expiration date from the given license file.
	 * @throws IOException 
	 */
	protected static void init(String licensePath) throws IOException {
		
		// A blank path, or an earlier successful parse, returns without touching the cached
		// values.
		if (null == licensePath || licensePath.trim().length() <= 0 || isInitialized) {
			return;
		}

		// The values are reset before reading, so a file with no matching lines leaves both flags
		// false and the date null.
		isBigMemoryLicensed = false;
		isTSALicensed = false;
		expirationDate = null;

		File file = new File(licensePath);
		if (file.exists()) {
			BufferedReader bufReader = null;
			try {
				FileReader reader = new FileReader(file);
				bufReader = new BufferedReader(reader);

				String lineRead = null;
				while ((lineRead = bufReader.readLine()) != null) {

					if (lineRead.startsWith("Capabilities:")) {
						lineRead = lineRead.substring("Capabilities:".length());
						// Example: "Capabilities: ehcache offheap, server array" splits into "
						// ehcache offheap" and " server array"; after trimming, the first sets the
						// off-heap flag and the second sets the server array flag.
						StringTokenizer tokens = new StringTokenizer(lineRead, ",");

						while (tokens.hasMoreTokens()) {
							String token = tokens.nextToken();

							if ("ehcache offheap".equals(token.trim())) {
								isBigMemoryLicensed = true;
							} else if (token.trim().startsWith("server array")) {
								isTSALicensed = true;
							}
						}
					} else if (lineRead.startsWith("Expiration Date:")) {
						expirationDate = lineRead.substring("Expiration Date:".length()).trim();
					}

				}
				// Reached only when every line was read; an IOException skips it, and the finally
				// block still closes the reader.
				isInitialized = true;
			} finally {
				if (bufReader != null) {
					bufReader.close();
				}
			}
		}

	}

	public static boolean isBigMemoryLicensed() {
		return isBigMemoryLicensed;
	}

	public static String getExpirationDate() {
		return expirationDate;
	}

	public static boolean isTSALicensed() {
		return isTSALicensed;
	}

}
