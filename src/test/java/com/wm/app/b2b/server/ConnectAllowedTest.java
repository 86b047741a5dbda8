package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.util.Config;

/**
 * IP access rules. The rules are read from server.cnf as Server.run does
 * (loadConfiguration, then setupIPRules) and decide which clients connectAllowed admits; rules
 * added at run time are saved back to server.cnf.
 */
class ConnectAllowedTest {

	@TempDir
	File home;

	private static final byte[] LOOPBACK = InetAddress.getLoopbackAddress().getAddress();

	private static boolean allowed(String host) throws Exception {
		return Server.connectAllowed(InetAddress.getByAddress(host, LOOPBACK));
	}

	@Test
	void rulesFromServerCnfDecideWhoConnects() throws Exception {
		new File(home, "config").mkdirs();
		File cnf = new File(home, "config/server.cnf");
		Files.write(cnf.toPath(), ("watt.server.hostAccessMode=exclude\n"
				+ "watt.server.hostAllow=*.Trusted.test, partner.example\n").getBytes());
		JournalHome.boot(home);
		Server.setupIPRules();

		// exclude mode: only hosts on the allow list, by name pattern, in any case
		assertTrue(allowed("app.trusted.test"));
		assertTrue(allowed("PARTNER.example"));
		assertFalse(allowed("other.test"));

		// a rule by address admits any name at that address, and is saved to server.cnf
		String address = InetAddress.getLoopbackAddress().getHostAddress();
		Server.addIPAccessRule(address, true);
		assertTrue(allowed("other.test"));
		Server.saveConfiguration();
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(cnf)) {
			saved.load(in);
		}
		assertEquals("*.trusted.test,partner.example," + address, saved.getProperty("watt.server.hostAllow"));
		assertEquals("exclude", saved.getProperty("watt.server.hostAccessMode"));

		// include mode: everyone but the deny list
		Config.setProperty("watt.server.hostAccessMode", "include");
		Config.setProperty("watt.server.hostDeny", "*.blocked.test");
		Server.setupIPRules();
		assertFalse(allowed("x.blocked.test"));
		assertTrue(allowed("other.test"));
		assertTrue(Server.connectAllowed("localhost", LOOPBACK));

		// a save in include mode keeps the allow list read from server.cnf
		Server.saveConfiguration();
		try (FileInputStream in = new FileInputStream(cnf)) {
			saved.load(in);
		}
		assertEquals("*.trusted.test,partner.example," + address, saved.getProperty("watt.server.hostAllow"));
	}
}
