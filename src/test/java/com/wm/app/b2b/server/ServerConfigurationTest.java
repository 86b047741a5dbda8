package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IDataUtil;
import com.wm.util.Config;

/**
 * server.cnf. A server.cnf that lacks settings is loaded as Server.run does: its own
 * values win, the missing defaults are filled in and the file is saved again with the watt.*
 * settings only (IP rules kept). System info falls back to the JVM's facts without the OS tool.
 */
class ServerConfigurationTest {

	@TempDir
	static File home;

	@BeforeAll
	static void boot() throws Exception {
		new File(home, "config").mkdirs();
		// pollTime is set to 30 so the test can tell the file's own value from a default. The
		// hostAllow and hostAccessMode lines are the IP rules that must survive the save. The IAIK
		// setting checks that a watt.ssl.iaik.* entry reaches a system property.
		Files.write(new File(home, "config/server.cnf").toPath(), ("watt.server.stats.pollTime=30\n"
				+ "watt.server.hostAccessMode=exclude\nwatt.server.hostAllow=*.trusted.test\n"
				+ "watt.ssl.iaik.serverAllowUnboundRenegotiate=true\n").getBytes());
		// The file must be written before booting, because boot loads server.cnf and then saves it
		// back.
		JournalHome.boot(home);
	}

	@Test
	void loadKeepsValuesAndSavesMissingDefaults() throws Exception {
		File cnf = new File(home, "config/server.cnf");
		assertEquals("30", Config.getProperty("watt.server.stats.pollTime"));
		assertEquals("true", System.getProperty("iaik.security.ssl.serverAllowUnboundRenegotiate"));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(cnf)) {
			saved.load(in);
		}
		assertEquals("30", saved.getProperty("watt.server.stats.pollTime"));
		assertEquals("logs/stats.log", saved.getProperty("watt.server.stats.logfile"));
		// The expected value holds one backslash. It reads back unchanged only because Properties
		// escapes it on save and unescapes it on load.
		assertEquals("lib\\logstr.txt", saved.getProperty("watt.debug2.logstringfile"));
		assertEquals("*.trusted.test", saved.getProperty("watt.server.hostAllow"));
		assertEquals("exclude", saved.getProperty("watt.server.hostAccessMode"));
		// JVM properties and the system properties derived from watt.* settings must not leak into
		// the saved file.
		assertNull(saved.getProperty("java.version"));
		assertNull(saved.getProperty("iaik.security.ssl.serverAllowUnboundRenegotiate"));
	}

	@Test
	void systemInfoFallsBackToTheJvm() throws Exception {
		// getOSInfo is private and static, so it is reached by reflection and invoked with a null
		// target.
		Method osInfo = Server.class.getDeclaredMethod("getOSInfo");
		osInfo.setAccessible(true);
		osInfo.invoke(null);
		assertEquals(System.getProperty("os.name"), IDataUtil.getString(Server.getSysInfoIData().getCursor(), "OS.Name"));
		assertTrue(Server.getSysInfoXML().contains("<property name=\"Architecture\">" + System.getProperty("os.arch")));
	}
}
