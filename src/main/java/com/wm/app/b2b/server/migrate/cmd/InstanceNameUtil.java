package com.wm.app.b2b.server.migrate.cmd;

import java.util.Arrays;
import java.util.List;

/**
 * Utility methods for validating instance names
 */
public class InstanceNameUtil {
	/**
	 * Returns true if the given instance name is null or empty string.
	 */
	public static boolean isEmpty(String instanceName) {
		return instanceName == null || instanceName.isEmpty();
	}
	
	/**
	 * Returns true if the given instance name is not empty and contains no char forbidden by Windows for use in a file or directory name 
	 * (i.e. forward and back slash(/\), colon(:), asterisk(*), question mark(?), less than(<) and greater than(>), and double quote(")).
	 */
	public static boolean isValidWindowsName(String instanceName) {
		// check if null/empty
		if (isEmpty(instanceName)) {
			return false;
		}

		// check for Windows invalid characters
		List<Character> invalidChars = Arrays.asList('/', '\\', ':', '*', '?', '<', '>', '"');
		char[] instNameChars = instanceName.toCharArray();
		for (char ch : instNameChars) {
			if (invalidChars.contains(ch)) {
				return false;
			}
		}
		
		return true;
	}
}
