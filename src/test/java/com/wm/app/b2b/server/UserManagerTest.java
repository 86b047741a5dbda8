package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

/**
 * Users and groups of config/users.cnf as UserManager.init loads them at server start, the
 * password login with its cache, the password rules and the licence's cap on non-admin sessions
 * (no key installed).
 */
class UserManagerTest {

	@TempDir
	static Path tmp;

	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = tmp.toFile();
		// Server.run's order up to UserManager.init, without the JDBC pools (none configured)
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		Scheduler.init();
		OutboundPasswordAdministrator.init();
		// The log directory is created before Statistics.init and UserManager.init.
		Server.getLogDir().mkdirs();
		com.wm.app.b2b.server.stats.Statistics.init();
		UserManager.init();
	}

	@Test
	void usersCnfIsWrittenWithDefaultsAndReloadedWithNewUsers() throws Exception {
		File cnf = new File(Server.getConfDir(), "users.cnf");
		// The temporary home starts with no users.cnf, so a non-empty file means init wrote the
		// defaults.
		assertTrue(cnf.length() > 0, "users.cnf was not written from defaults");
		assertEquals("Administrator", UserManager.authenticateUser("Administrator", "manage"));
		assertNull(UserManager.authenticateUser("Administrator", "wrong"));
		assertNull(UserManager.authenticateUser("nobody", "manage"));
		assertTrue(UserManager.getUser("Administrator").isAdministrator());
		assertFalse(UserManager.getUser("Developer").isAdministrator());

		User alice = UserManager.addUser("alice");
		alice.setPassword("Alice-pw1");
		alice.setEnabled(true);
		alice.add(UserManager.addGroup("Buyers"));
		assertTrue(UserManager.save());
		// This checks the raw bytes, so any clear copy of the password fails, whatever the format.
		assertFalse(new String(Files.readAllBytes(cnf.toPath())).contains("Alice-pw1"), "password stored in clear");

		// read back from the file, as the next start does
		UserManager.load(cnf);
		User back = UserManager.getUser("alice");
		assertNotNull(back);
		assertTrue(UserManager.getGroup("Buyers").hasMember(back));
		// Everybody holds every user without an explicit add.
		assertTrue(UserManager.getGroup("Everybody").hasMember(back));
		assertEquals("alice", UserManager.authenticateUser("alice", "Alice-pw1"));
		// Passwords are case-sensitive: the same letters in another case fail.
		assertNull(UserManager.authenticateUser("alice", "alice-PW1"));
		// The two-argument getUser returns null on a wrong password, not the user.
		assertNull(UserManager.getUser("alice", "bad"));
		assertEquals(back, UserManager.getUser("alice", "Alice-pw1"));

		// built-in users can't be deleted, others can
		assertNull(UserManager.deleteUser("Administrator"));
		assertNotNull(UserManager.getUser("Administrator"));
	}

	@Test
	void loginCacheHoldsASuccessUntilAFailureClearsIt() throws Exception {
		User bob = UserManager.addUser("bob");
		bob.setPassword("Old-pass1");
		bob.setEnabled(true);
		assertEquals("bob", UserManager.authenticateUser("bob", "Old-pass1"));
		// The store now holds only the new password, yet the cache still holds the old success.
		bob.setPassword("New-pass1");
		// the cached success answers without the store
		assertEquals("bob", UserManager.authenticateUser("bob", "Old-pass1"));
		// a failed attempt drops the cached entry
		assertNull(UserManager.authenticateUser("bob", "guess"));
		// With the cache cleared, the old password is checked against the store and fails.
		assertNull(UserManager.authenticateUser("bob", "Old-pass1"));
		assertEquals("bob", UserManager.authenticateUser("bob", "New-pass1"));

		bob.setEnabled(false);
		// The failure clears any cached success first, so the next call must consult the enabled
		// flag.
		assertNull(UserManager.authenticateUser("bob", "wrong"));
		assertNull(UserManager.authenticateUser("bob", "New-pass1"), "a disabled user logged in");
	}

	@Test
	void passwordRulesFollowTheServerSettings() {
		assertEquals(Password.QUALITY_CHECK_SUCCESS, new Password("Good-Pass1").qualityCheck());
		// "Ab-1cd" has 6 characters, under the minimum of 8. Each sample string breaks a single
		// rule.
		assertEquals(Password.LENGTH_FAILS, new Password("Ab-1cd").qualityCheck());
		assertEquals(Password.UPPER_CHARS_CHECK_FAILS, new Password("abcdef-1g").qualityCheck());
		assertEquals(Password.DIGITS_CHECK_FAILS, new Password("ABcdef-gh").qualityCheck());
		assertEquals(Password.SPECIAL_CHARS_CHECK_FAILS, new Password("ABcdef1gh").qualityCheck());
		assertEquals(Password.LOWER_CHARS_CHECK_FAILS, new Password("ABCDEF-1g").qualityCheck());
		// Config is global to the JVM. The finally block restores 8 so the other tests see the
		// usual minimum.
		Config.setProperty("watt.server.password.minLength", "12");
		try {
			assertEquals(Password.LENGTH_FAILS, new Password("Good-Pass1").qualityCheck());
		} finally {
			Config.setProperty("watt.server.password.minLength", "8");
		}
	}

	@Test
	void withoutAKeyOnlyTwoNonAdminSessionsGetASeat() throws Exception {
		SessionManager sm = SessionManager.create();
		User carol = UserManager.addUser("carol");
		carol.setEnabled(true);
		// With no key, carol's first two sessions take the only two non-admin seats.
		Session s1 = sm.createContext(60000L, "c1", carol);
		Session s2 = sm.createContext(60000L, "c2", carol);
		assertNotNull(s1);
		assertNotNull(s2);
		assertNull(sm.createContext(60000L, "c3", carol), "a third seat was given without a key");
		assertNotNull(sm.createContext(60000L, "admin", UserManager.getUser("Administrator")), "administrators take no seat");
		// Deleting a session must return its seat.
		sm.deleteContext(s1.getSessionID());
		assertNotNull(sm.createContext(60000L, "c4", carol), "a released seat was not given back");
	}

	@Test
	void providerUsersAreFoundByTheirOwnClaims() throws Exception {
		// a provider user with no provider set drops its last user-info claim
		IDProviderUser unset = (IDProviderUser) UserManager.addProviderUser("idp-unset");
		unset.addUserInfo("email", "unset@example.com");
		unset.removeUserInfoClaim("email");
		assertFalse(unset.hasUserInfoClaims());

		// two users of one provider share one claim and differ in the other
		for (String n : new String[] { "x", "y" }) {
			IDProviderUser u = (IDProviderUser) UserManager.addProviderUser("idp-" + n);
			// Both users share provider "idp" and the claim aud=app. Only sub tells them apart, so
			// a lookup on aud alone would be ambiguous.
			u.setIdentityProvider("idp");
			u.addIdToken("aud", "app");
			u.addIdToken("sub", n + "-sub");
		}
		for (String n : new String[] { "x", "y" }) {
			IData token = IDataFactory.create(new Object[][] { { "aud", "app" }, { "sub", n + "-sub" } });
			User found = UserManager.getIdentityProviderUser("idp", token, null);
			// A miss is mapped to null so the failure names the expected user.
			assertEquals("idp-" + n, found == null ? null : found.getName());
		}
	}
}
