package com.wm.app.b2b.server.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.Values;

/**
 * The Kerberos refusal path of a "Negotiate" login as HTTPState hands it on: KerberosLoginModule
 * in the transport context refuses a ticket when the listener has no Kerberos settings or its
 * service principal can't log in (no KDC answers), while password logins go on through
 * BasicLoginModule. No KDC is set up.
 */
class KerberosLoginTest {

	@TempDir
	static Path tmp;

	static int deadPort;

	@BeforeAll
	static void start() throws Exception {
		File home = tmp.toFile();
		new File(home, "config").mkdirs();
		// Binds a free loopback port and closes it at once, so the KDC address points at a port
		// nothing listens on.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = s.getLocalPort();
		}
		File krb5 = new File(home, "config/krb5.conf");
		// kdc_timeout of 500 ms and max_retries of 1 keep every KDC attempt short.
		// udp_preference_limit = 1 sends requests over TCP, which is refused at once on the closed
		// port.
		Files.writeString(krb5.toPath(), "[libdefaults]\n default_realm = EXAMPLE.TEST\n kdc_timeout = 500\n max_retries = 1\n"
				+ " udp_preference_limit = 1\n[realms]\n EXAMPLE.TEST = {\n  kdc = 127.0.0.1:" + deadPort + "\n }\n");
		System.setProperty("java.security.krb5.conf", krb5.getAbsolutePath());
		File jaas = new File(home, "config/is_jaas.cnf");
		// Both modules are requisite, so a failure ends the login. The password logins below
		// succeed only because the Kerberos module lets credentials without a ticket pass.
		Files.writeString(jaas.toPath(), "IS_Transport {\n"
				+ "    com.wm.app.b2b.server.auth.jaas.KerberosLoginModule requisite;\n"
				+ "    com.wm.app.b2b.server.auth.jaas.BasicLoginModule requisite;\n};\n"
				+ "IS_KERBEROS_INBOUND {\n    com.sun.security.auth.module.Krb5LoginModule required storeKey=true;\n};\n");
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		OutboundPasswordAdministrator.init();
		UserManager.init();
		System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
		User u = UserManager.addUser("hank");
		u.setPassword("Hank-pw1");
		u.setEnabled(true);
	}

	static User negotiate(Values settings) throws Exception {
		// The same bytes go in as the ticket and, as characters, as the password.
		byte[] ticket = { 0x60, 0x03, 0x06, 0x01, 0x00 };
		ISCredentials cred = ISCredentials.create("negotiate", new String(ticket).toCharArray(), null, null, null, "/invoke/a:b", null);
		cred.setKerberosTicket(ticket);
		cred.setKerberosSettings(settings);
		return AuthenticationManager.authenticate(cred, null, null);
	}

	@Test
	void ticketsAreRefusedWithoutSettingsOrAReachableKdc() throws Exception {
		// Null settings stand for a listener with no Kerberos configuration.
		assertThrows(AccessException.class, () -> negotiate(null));
		Values settings = new Values();
		settings.put("jaasContext", "IS_KERBEROS_INBOUND");
		settings.put("clientPrincipal", "HTTP/localhost@EXAMPLE.TEST");
		settings.put("clientPassword", "svc-pw");
		settings.put("servicePrincipalForm", "username");
		// Timing starts before the service principal's login attempt to the unreachable KDC.
		long t0 = System.currentTimeMillis();
		assertThrows(AccessException.class, () -> negotiate(settings));
		// a password login goes past the Kerberos module
		assertEquals("hank", AuthenticationManager.authenticate(
				ISCredentials.create("hank", "Hank-pw1".toCharArray(), null, null, null, "/invoke/a:b", null), null, null).getName());
		assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(
				ISCredentials.create("hank", "nope".toCharArray(), null, null, null, "/invoke/a:b", null), null, null));
		// This guards the krb5.conf limits: a refusal that waits on long KDC retries fails here.
		assertEquals(true, System.currentTimeMillis() - t0 < 15000, "refusal took too long");
	}
}
