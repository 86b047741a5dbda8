package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.util.JournalLogger;

/**
 * The server log. JournalLog is set up as Server.run does it, on a home whose server.cnf
 * sets the level and the size rotation, and whose loggers.cnf sets the level of one facility;
 * entries at or above their level reach logs/server.log, a level changed at run time takes
 * effect, and a full log rolls over, keeping the configured number of old files.
 */
class JournalLogTest {

	@TempDir
	static File home;

	@BeforeAll
	static void boot() throws Exception {
		new File(home, "config").mkdirs();
		// Warn is the server level. A log of 4 KB rotates, and 2 old files are kept.
		Files.write(new File(home, "config/server.cnf").toPath(), ("watt.debug.level=Warn\n"
				+ "watt.server.serverlogRotateSize=4KB\nwatt.server.serverlogFilesToKeep=2\n").getBytes());
		Files.write(new File(home, "config/loggers.cnf").toPath(), "ISS.0026=Debug\n".getBytes());
		JournalHome.boot(home);
	}

	@Test
	void serverLogFollowsTheConfiguredLevels() throws Exception {
		// Critical passes Warn, Info 16/25 is below Warn and dropped, and Debug 1/26 passes only
		// through the Debug level loggers.cnf gives ISS.0026.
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

		// Lowering the filter to Info at run time lets the same Info entry through.
		JournalLog.getHandler().setFilterLevel(JournalLogger.getLogLevel("Info"));
		JournalLogger.logInfo(16, 25);
		assertTrue(waitForLog(saved).contains(saved));
	}

	@Test
	void fullServerLogRollsOver() throws Exception {
		// 300 entries of about 40 characters fill the 4 KB log several times over, so only the 2
		// newest old files may remain.
		for (int i = 0; i < 300; i++) {
			JournalLogger.logCritical(9990, 25, "entry " + i + " of the rotation test");
		}
		waitForLog("entry 299 ");
		File[] rolled = new File(home, "logs").listFiles((d, n) -> n.startsWith("server.log") && !n.equals("server.log"));
		assertEquals(2, rolled.length);
		// The current file stays below twice the rotation size.
		assertTrue(new File(home, "logs/server.log").length() < 8192);
	}

	/** The log is written through a queue: waits (bounded) until it holds the text. */
	private static String waitForLog(String text) throws Exception {
		String log = "";
		// Waits at most 50 × 100 ms = 5 s. On a timeout it returns the last text read, and the
		// caller's assertion fails on it.
		for (int i = 0; i < 50 && !log.contains(text); i++) {
			Thread.sleep(100);
			log = SubsystemHome.serverLog();
		}
		return log;
	}
}
