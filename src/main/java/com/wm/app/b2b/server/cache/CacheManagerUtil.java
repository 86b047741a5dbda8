package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.util.JournalLogger;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

/**
 * Public utility methods for cache managers and cache manager configuration files.
 *
 */
public class CacheManagerUtil {

	private static String configDir;
	static {
		// Relative fragment matched as a substring of absolute paths, so any path containing this
		// sequence counts as inside the caching directory.
		configDir 	= "IntegrationServer" + File.separatorChar + "config" + File.separatorChar + "Caching";
	}

	/**
	 * Checks whether a cache manager exists in the JVM.
	 * @param cmName the explicit or generated cache manager name
	 * @return true if cache manager exists otherwise false
	 */
	public static boolean cacheManagerExists(String cmName) {
		return CacheManagerConfig.cacheManagerExists(cmName);
	}

	/**
	 * Gets a cache manager from the JVM using the cache manager's name.
	 *
	 * @param cmName the explicit or generated cache manager name
	 * @return the cache manager
	 */
	public static CacheManager getCacheManager(String cmName) {
		return CacheManagerConfig.getCacheManager(cmName);
	}

	/**
	 * Generates a cache manager name given a product name, using "IS" as the container name.
	 * To explicitly supply the container name, call the other version of
	 * {@link CacheManagerUtil#generateCacheManagerName(String containerName, String productName)}
	 *
	 * @param productName The product name of the cache manager.
	 * @return a generated cache manager name.
	 */
	public static String generateCacheManagerName(String productName) {
		return CacheManagerConfig.generateCacheManagerName("IS", productName);
	}

	/**
	 * Generates a cache manager name given a container name and product name.
	 *
	 * @param containerName The container name for the cache manager
	 * @param productName The product name of the cache manager.
	 * @return a generated cache manager name.
	 */
	public static String generateCacheManagerName(String containerName, String productName) {
		return CacheManagerConfig.generateCacheManagerName(containerName, productName);
	}

	/**
	 * Saves and reads a cache manager configuration file.  If a copy operation is requested, the
	 * configuration file is copied into the server's caching directory.  If a copy is not requested,
	 * a warning is logged when the path of the input <i>file</i> is not within the
	 * <i>IntegrationServer/config/Caching</i> directory.  The file is then read so that cache manager
	 * configuration information can be extracted.
	 *
	 * @param file	the new cache manager configuration file
	 * @param copy	<tt>true</tt> to copy the file into the caching directory; otherwise <tt>false</tt>
	 *
	 * @throws CacheException if the cache manager configuration file has an error
	 * @throws IOException if the cache manager file cannot be copied into the caching directory
	 * @throws IllegalArgumentException if <i>file</i> is null or not a valid file
	 */
	public static void saveConfiguration(File file, boolean copy) throws CacheException, IOException {
		if (file == null) throw new IllegalArgumentException("file is required");

		// Rejects directories and missing paths before any copy or read happens.
		if (!(file.isFile() && file.exists())) throw new IllegalArgumentException(file.getAbsolutePath() + " is not a valid file");

		if (copy) {
			// The copy keeps the source file name, so an existing file of that name in the caching
			// directory is replaced.
			File destDir = Server.getResources().getCachingDir();
			File destFile = new File(destDir, file.getName());
			// When copying, the original file, not the copy, is the one read below.
			Files.copy(file, destFile);
		} else {
			String path = file.getAbsolutePath();
			// Only a warning: files outside the caching directory are still read.
			if (!path.contains(configDir)) {
				JournalLogger.logWarning(55, 17, path);
			}
		}

		// Runs in both branches; parse errors surface as CacheException after any copy has already
		// happened.
		CacheManagerConfig.readConfiguration(file);
	}

	/**
	 * Determines if <i>name</i> contains invalid special characters of the following format:
	 * <tt>(? | [ | ] | / | \ | = | + | &lt; | &gt; | : | ; | " | , | * | | | ^ | @)</tt>
	 *
	 * @param name	the name to check
	 * @return <tt>true</tt> if <i>name</i> contains invalid special characters;
	 * 		   otherwise <tt>false</tt> if <i>name</i> does not contain special characters
	 */
	public static boolean nameContainsSpecialChars(String name) {
		// Regex alternation of single characters; each alternative escapes regex metacharacters,
		// so "\\|" matches a literal pipe.
		String illegals = "\\?|\\[|\\]|/|\\\\|=|\\+|\\<|\\>|:|;|\"|,|\\*|\\||\\^|@";
		// Replaces at most one match; any change means at least one illegal character is present.
		// A null name throws NullPointerException.
		String tester = name.replaceFirst(illegals, " ");
		// The trailing "@" check is redundant with the "@" alternative but harmless; e.g. "a@"
		// becomes "a " and returns true either way.
		if (name.equals(tester) && !name.endsWith("@")) return false;
		else return true;
	}

	/**
	 * Determines if <i>name</i> begins with a period (.) or ends with a space( ).
	 *
	 * @param name	the name to check
	 * @return <tt>true</tt> if <i>name</i> begins with a period or ends with a space;
	 * 		   otherwise <tt>false</tt>
	 */
	public static boolean nameStartOrEndWithInvalidChar(String name) {
		// Only the first and last character are checked; a leading space or trailing period
		// passes.
		if (name.startsWith(".") || name.endsWith(" ")) return true;
		else return false;
	}

	/**
	 * Determines if <i>name</i> is a reserved OS / device name of the following form:
	 * <tt>(com[1-9] | lpt[1-9] | con | prn | nul | aux | $clock)</tt>
	 *
	 * @param name	the name to check
	 * @return <tt>true</tt> if <i>name</i> is a reserved OS / device name (case insensitive);
	 *		   otherwise <tt>false</tt>
	 */
	public static boolean nameContainsOSDeviceName(String name) {
		// Exact whole-name match only, ignoring case, so "com1.xml" or "com10" return false.
		if (name.equalsIgnoreCase("com1") ||
				name.equalsIgnoreCase("com2") ||
				name.equalsIgnoreCase("com3") ||
				name.equalsIgnoreCase("com4") ||
				name.equalsIgnoreCase("com5") ||
				name.equalsIgnoreCase("com6") ||
				name.equalsIgnoreCase("com7") ||
				name.equalsIgnoreCase("com8") ||
				name.equalsIgnoreCase("com9") ||
				name.equalsIgnoreCase("lpt1") ||
				name.equalsIgnoreCase("lpt2") ||
				name.equalsIgnoreCase("lpt3") ||
				name.equalsIgnoreCase("lpt4") ||
				name.equalsIgnoreCase("lpt5") ||
				name.equalsIgnoreCase("lpt6") ||
				name.equalsIgnoreCase("lpt7") ||
				name.equalsIgnoreCase("lpt8") ||
				name.equalsIgnoreCase("lpt9") ||
				name.equalsIgnoreCase("con") ||
				name.equalsIgnoreCase("nul") ||
				name.equalsIgnoreCase("aux") ||
				name.equalsIgnoreCase("$clock") ||
				name.equalsIgnoreCase("prn")
				) return true;
		else return false;
	}

}
