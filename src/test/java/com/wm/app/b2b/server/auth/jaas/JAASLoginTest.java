package com.wm.app.b2b.server.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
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
import com.wm.app.b2b.server.auth.BasicModule;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;
import com.wm.util.Config;

/**
 * Logins as HTTPState hands them to AuthenticationManager: through the IS_Transport context of
 * the shipped config/is_jaas.cnf (BasicLoginModule), with a pluggable module registered for the
 * "basic" mechanism, and through the native token path when JAAS is off.
 */
class JAASLoginTest {

	@TempDir
	static Path tmp;

	/** A pluggable module that knows one outside account and maps it to a local user. */
	static final Module OUTSIDE = new Module() {
		// The mechanism name is what ties this module to the "basic" registration.
		public String getMechanism() {
			return BasicModule.MECHANISM_NAME;
		}

		public String processToken(Token token) {
			BasicToken bt = (BasicToken) token;
			// Returns the local user name for the one known account, and null for anything else.
			return "ext-ann".equals(bt.getName()) && "ext-pw".equals(bt.getPassword()) ? "Developer" : null;
		}
	};

	@BeforeAll
	static void start() throws Exception {
		File home = tmp.toFile();
		new File(home, "config").mkdirs();
		// The tests depend on the IS_Transport context of the shipped file.
		Files.copy(Path.of("home/config/is_jaas.cnf"), new File(home, "config/is_jaas.cnf").toPath());
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		OutboundPasswordAdministrator.init();
		UserManager.init();
		// the server runs with its home as working directory, where the relative JAAS path points
		assertEquals("config" + File.separator + "is_jaas.cnf", System.getProperty("java.security.auth.login.config"));
		// The tests do not run with the home as working directory, so the relative path is
		// replaced by an absolute one.
		System.setProperty("java.security.auth.login.config", new File(home, "config/is_jaas.cnf").getAbsolutePath());
		User u = UserManager.addUser("dora");
		u.setPassword("Dora-pw1");
		u.setEnabled(true);
	}

	static User login(String user, String pass) throws Exception {
		// A null password stays null, so the login with no password really sends none.
		ISCredentials cred = ISCredentials.create(user, pass == null ? null : pass.toCharArray(), null, null, null, "/invoke/a:b", null);
		return AuthenticationManager.authenticate(cred, null, null);
	}

	@Test
	void passwordLoginThroughTheTransportContext() throws Exception {
		assertEquals("dora", login("dora", "Dora-pw1").getName());
		// Administrator with the password manage exists after UserManager.init without being added
		// here.
		assertEquals("Administrator", login("Administrator", "manage").getName());
		assertThrows(AccessException.class, () -> login("dora", "nope"));
		assertThrows(AccessException.class, () -> login("nobody", "Dora-pw1"));
		assertThrows(AccessException.class, () -> login("dora", null));
		UserManager.getUser("dora").setEnabled(false);
		// dora is enabled again in finally, so the other tests still find her able to log in.
		try {
			assertThrows(AccessException.class, () -> login("dora", "Dora-pw1"));
		} finally {
			UserManager.getUser("dora").setEnabled(true);
		}
	}

	@Test
	void aRegisteredModuleAnswersWhatTheUserStoreDoesNot() throws Exception {
		// Before registration, ext-ann is unknown to every module.
		assertThrows(AccessException.class, () -> login("ext-ann", "ext-pw"));
		AuthenticationManager.registerMechanism(BasicModule.MECHANISM_NAME, () -> OUTSIDE);
		try {
			assertEquals(OUTSIDE, AuthenticationManager.getAuthenticationModule("basic"));
			assertEquals("Developer", login("ext-ann", "ext-pw").getName());
			assertThrows(AccessException.class, () -> login("ext-ann", "wrong"));
			// the local store still answers first
			assertEquals("dora", login("dora", "Dora-pw1").getName());
			// a plain registration stays unless forced
			AuthenticationManager.unregisterMechanism("basic");
			assertEquals(OUTSIDE, AuthenticationManager.getAuthenticationModule("basic"));
		} finally {
			// A forced unregister in finally, so the module cannot leak into other tests.
			AuthenticationManager.unregisterMechanism("basic", true);
		}
		assertNull(AuthenticationManager.getAuthenticationModule("basic"));
		assertThrows(AccessException.class, () -> login("ext-ann", "ext-pw"));
	}

	@Test
	void withoutJaasTheNativeTokenPathChecksTheUserStore() throws Exception {
		// Turning JAAS off only takes effect through the init call below. Both the flag and the
		// JAAS file property are put back in finally.
		Config.setProperty(AuthenticationManager.USE_JAAS_PROPERTY, "false");
		String jaasFile = System.getProperty("java.security.auth.login.config");
		try {
			AuthenticationManager.init();
			// processToken checks a bare token, without credentials or a login context.
			assertEquals("dora", AuthenticationManager.processToken(new BasicToken("dora", "Dora-pw1")).getName());
			assertEquals("dora", login("dora", "Dora-pw1").getName());
			assertThrows(AccessException.class, () -> AuthenticationManager.processToken(new BasicToken("dora", "bad")));
		} finally {
			Config.setProperty(AuthenticationManager.USE_JAAS_PROPERTY, "true");
			AuthenticationManager.init();
			System.setProperty("java.security.auth.login.config", jaasFile);
		}
	}
}
