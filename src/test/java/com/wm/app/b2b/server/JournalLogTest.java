package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.util.JournalLogger;

/**
 * Job 10: the server log. JournalLog is set up as Server.run does it, on a home whose server.cnf
 * sets the level and loggers.cnf the level of one facility; entries at or above their level
 * reach logs/server.log, and a level changed at run time takes effect.
 */
class JournalLogTest {

	@TempDir
	File home;

	@Test
	void serverLogFollowsTheConfiguredLevel() throws Exception {
		new File(home, "config").mkdirs();
		Files.write(new File(home, "config/server.cnf").toPath(), "watt.debug.level=Warn\n".getBytes());
		Files.write(new File(home, "config/loggers.cnf").toPath(), "ISS.0026=Debug\n".getBytes());
		JournalHome.boot(home);

		JournalLogger.logCritical(1, 25, Build.getVersion(), Build.getBuild());
		JournalLogger.logInfo(16, 25);
		JournalLogger.logDebug(1, 26);
		String startup = JournalLogger.getMessageId(1, 25, JournalLogger.LEVEL_CRITICAL);
		String saved = JournalLogger.getMessageId(16, 25, JournalLogger.LEVEL_INFO);
		String log = waitForLog(startup);
		assertTrue(log.contains(startup), log);
		assertFalse(log.contains(saved), log);
		// loggers.cnf sets a level of its own for a facility's logger
		assertTrue(waitForLog("ISS.0026.0001").contains("ISS.0026.0001"), log);

		JournalLog.getHandler().setFilterLevel(JournalLogger.getLogLevel("Info"));
		JournalLogger.logInfo(16, 25);
		assertTrue(waitForLog(saved).contains(saved));
	}

	/** The log is written through a queue: waits (bounded) until it holds the text. */
	private String waitForLog(String text) throws Exception {
		String log = "";
		for (int i = 0; i < 50 && !log.contains(text); i++) {
			Thread.sleep(100);
			log = SubsystemHome.serverLog();
		}
		return log;
	}
}
