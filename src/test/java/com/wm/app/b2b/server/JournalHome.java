package com.wm.app.b2b.server;

import java.io.File;

import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerProperties;
import com.zallador.is.util.ESAPIEncoder;

/**
 * Test support: the steps of Server.run up to the journal (home directory, server.cnf,
 * scheduler, checkProperties, JournalLog), in its order, on a temporary home.
 */
final class JournalHome {

	private JournalHome() {
	}

	static void boot(File home) throws Exception {
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		// System properties are wrapped in ServerProperties before server.cnf is loaded into them.
		System.setProperties(new ServerProperties(System.getProperties()));
		Config.setProperty("watt.server", "true");
		Resources res = new Resources(home.getAbsolutePath(), true);
		Server.setResources(res);
		res.getWorkDir().mkdirs();
		FileUtil.setWorkDir(res.getWorkDir());
		// ESAPI's resource folder is set before ESAPIEncoder.init reads it.
		Config.setProperty("org.owasp.esapi.resources", res.getESAPIResourceDir().getAbsolutePath());
		ESAPIEncoder.init();
		Server.loadConfiguration();
		Scheduler.init();
		Server.checkProperties();
		Config.setupSystemProperties();
		JournalLog.init(new String[0]);
		// JournalLogger is set up after JournalLog, as it takes JournalLog's producer and handler.
		JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
	}
}
