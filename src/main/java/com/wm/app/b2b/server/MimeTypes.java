package com.wm.app.b2b.server;

import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * MimeTypes utility class
 */
public class MimeTypes
{
    public static final int UTILTS0001 = 1;

	static Hashtable mimeType = new Hashtable();

	/**
	 * Initialize the MimeTypes class.
	 */
	public static synchronized void init()
	{
		// Get the file location
		File mimeList = new File(Server.getLibDir(), "mime.types");
		if (mimeList.exists()) {
			// Create a new Hashtable
			// We'll do the "swap" later...
			Hashtable newMimeType = new Hashtable();
			try {
				InputStreamReader isr = new InputStreamReader(new FileInputStream(mimeList), EncUtil.getFileEncoding());
				BufferedReader fr = new BufferedReader(isr);
				String line = null;
				StringTokenizer st = null;
				while ((line = fr.readLine()) != null) {
					st = new StringTokenizer(line);
					// Lines with fewer than two tokens, meaning a type with no extensions, are
					// skipped as well as blank lines.
					if (st.countTokens() < 2) {
						// Blank line
						continue;
					}
					String val = st.nextToken();
					if (val.startsWith("#")) {
						// Comment line
						continue;
					}
					while (st.hasMoreTokens()) {
						// Add extension(s) associated with content type
						newMimeType.put(st.nextToken().toUpperCase(), val);
					}
				}
			} catch (Exception e) {
				JournalLogger.logError(UTILTS0001, 18);
			}
			// Do the "swap" in a single assignment
			mimeType = newMimeType;
		}
	}

	/**
	 * Given a name, returns the mime type.
	 * 
	 * @param name
	 *            the file name
	 * @return String
	 */
	public static String getTypeFromName(String name)
	{
		String ext = getExtensionFromName(name);
		if (ext == null)
			return null;
		return (getTypeFromExtension(ext));
	}

	/**
	 * Given a name, returns the extension.
	 * 
	 * @param name
	 *            the file name
	 * @return String
	 */
	public static String getExtensionFromName(String name)
	{
		// Uses the last '.', so "a.tar.gz" gives "GZ". A trailing '.' gives an empty extension.
		int idx = name.lastIndexOf(getNameNExtensionSeparator());
		if (idx < 0)
			return null;
		return name.toUpperCase().substring(idx + 1);
	}

	/**
	 * Returns the string used to separate the file name from the extension
	 * within the complete name.
	 * 
	 * @return the string used to separate the file name from the extension
	 *         within the complete name.
	 */
	public static String getNameNExtensionSeparator()
	{
		return ".";
	}

	/**
	 * Given a file extension, return the associated mime type.
	 * 
	 * @param ext
	 *            the file extension
	 * @return String
	 */
	public static String getTypeFromExtension(String ext)
	{
		return (String) mimeType.get(ext.toUpperCase());
	}
}
