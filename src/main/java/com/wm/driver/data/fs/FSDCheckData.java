package com.wm.driver.data.fs;

import com.wm.app.log.JournalLogManager;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;

/**
 * Checks the files of FSData stores before they are opened, and reports what it finds in the
 * server log under the facility given to setupLog.
 */
public class FSDCheckData {

	private static volatile JournalLogManager logManager;
	private static volatile String componentId;
	/**
	 * -1 until setupLog is called; check then reports nothing.
	 */
	private static volatile int facility = -1;

	private FSDCheckData() {
	}

	/**
	 * Sets where the checks report: the log manager, the component id and the facility code of
	 * the data store messages.
	 */
	public static void setupLog(JournalLogManager mgr, String compId, int facilityCode) {
		logManager = mgr;
		componentId = compId;
		facility = facilityCode;
	}

	public static JournalLogManager getLogManager() {
		return logManager;
	}

	public static String getComponentId() {
		return componentId;
	}

	/**
	 * True when the store file is missing (a new store) or holds a readable document; a damaged
	 * file is reported and false returned.
	 */
	public static boolean check(File dataFile) {
		// An empty file counts as a new store, as a missing one does.
		if (!dataFile.exists() || dataFile.length() == 0) {
			return true;
		}
		try {
			// Reads the whole file only to see that it decodes; the document is thrown away.
			new IDataBinCoder().readFromFile(dataFile);
			return true;
		} catch (Exception e) {
			if (facility >= 0) {
				JournalLogger.logError(1, facility, dataFile.getPath(), e.getMessage());
			}
			return false;
		}
	}
}
