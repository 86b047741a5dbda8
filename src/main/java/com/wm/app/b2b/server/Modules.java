package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public class Modules {

	private static final String MODULE_CONFIG_FILENAME = "modules.cnf";

	private Modules() {

	}

	/**
	 * Dynamically create the modules during the initialization of webMethods.
	 * The information of the creation process is read from a configuration
	 * file.
	 */
	static void initModulesDynamically() {
		// each module has to provide its own initializing class
		// the name of this class is given in the configuration file
		File modulesConfigurationFile = Server.getResources().getConfigFile(MODULE_CONFIG_FILENAME);
		IDataXMLCoder coder = new IDataXMLCoder();
		try {
			IData moduleConfigData = coder.readFromFile(modulesConfigurationFile);
			IData[] modulesData = IDataUtil.getIDataArray(moduleConfigData.getCursor(), "modules");
			if (modulesData != null) {
				for (IData moduleData : modulesData) {
					String moduleName = IDataUtil.getString(moduleData.getCursor(), "moduleName");
					String moduleInitializeClassName = IDataUtil.getString(moduleData.getCursor(),
							"moduleInitializeClassName");
					try {
						// Create a reference of the initializing class and
						// load it dynamically
						Class moduleInitializeClass = Class.forName(moduleInitializeClassName);
						// The module initializes itself through its public no-argument
						// constructor. Exceptions thrown from that constructor are not caught
						// here.
						moduleInitializeClass.newInstance();
						// successfully initialized module
						JournalLogger.logDebug(9999, 48,
								"Successfully initialized module \"" + moduleName + "\" by " + moduleInitializeClassName);
					} catch (ClassNotFoundException e) {
						String message = "Error while initializing module \"" + moduleName + "\". Error message = "
								+ e.getMessage();
						JournalLogger.log(9999, 48, message);
						Server.logError(e, message);
					} catch (InstantiationException e) {
						String message = "Error while initializing module \"" + moduleName + "\". Error message = "
								+ e.getMessage();
						JournalLogger.log(9999, 48, message);
						Server.logError(e, message);
					} catch (IllegalAccessException e) {
						String message = "Error while initializing module \"" + moduleName + "\". Error message = "
								+ e.getMessage();
						JournalLogger.log(9999, 48, message);
						Server.logError(e, message);
					}
				}
			}
		} catch (IOException e) {
			String message = "Error while initializing modules from configuration file  \""
					+ modulesConfigurationFile + "\"";
			JournalLogger.log(9999, 48, message);
			Server.logError(e, message);
		}
	}

}
