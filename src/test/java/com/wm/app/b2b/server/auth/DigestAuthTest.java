package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.util.security.WmSecureString;

/**
 * HTTP Digest login as HTTPState runs it: the challenge of DigestAuthenticator, the client's
 * answer parsed into DigestInfo and checked by BasicLoginModule through the IS_Transport context
 * against the user's digest password in the outbound password store.
 */
class DigestAuthTest {

	@TempDir
	static Path tmp;

	static final String URI = "/invoke/shop:order";

	@BeforeAll
	static void start() throws Exception {
		File home = tmp.toFile();
		// Files.copy does not create parent directories, so config/Caching must exist first.
		new File(home, "config/Caching").mkdirs();
		Files.copy(Path.of("home/config/is_jaas.cnf"), new File(home, "config/is_jaas.cnf").toPath());
		// the server's Core cache manager holds the issued nonces
		String core = "config/Caching/" + CacheManagerConfig.CORE_CACHE_MANAGER_FILENAME;
		Files.copy(Path.of("home", core), new File(home, core).toPath());
		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		OutboundPasswordAdministrator.init();
		// Must succeed before any challenge is issued, since the nonces are kept in the Core cache
		// manager.
		assertTrue(CacheManagerConfig.init());
		UserManager.init();
		// An absolute path, so the JAAS login reads the copied file whatever the working directory
		// is.
		System.setProperty("java.security.auth.login.config", new File(home, "config/is_jaas.cnf").getAbsolutePath());
		for (String name : new String[] { "erin", "fred" }) {
			User u = UserManager.addUser(name);
			u.setEnabled(true);
			// Only erin may use digest. fred still gets a digest password, so his refusal comes
			// from this flag and not from a missing password.
			u.setAllowDigestAuth("erin".equals(name));
			// For example, erin's digest password is stored as erin-Digest1 under the handle
			// wm.is.digest.erin.
			OutboundPasswordManager.storePassword("wm.is.digest." + name, new WmSecureString(name + "-Digest1"));
		}
	}

	static String field(String header, String name) {
		// This only matches quoted fields, so unquoted ones like qop and nc can't be read with it.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		assertTrue(m.find(), name + " missing in " + header);
		return m.group(1);
	}

	/** The client's Authorization header answering the challenge. */
	static String answer(String challenge, String user, String password, String nc) {
		String realm = field(challenge, "realm");
		String nonce = field(challenge, "nonce");
		// HA1 = MD5(user:realm:password) and HA2 = MD5(GET:uri). The response hashes
		// HA1:nonce:nc:c0ffee:auth:HA2. The cnonce and qop must match the ones written into the
		// header below.
		String ha1 = DigestUtil.md5Hex(user + ":" + realm + ":" + password, null);
		String ha2 = DigestUtil.md5Hex("GET:" + URI, null);
		String response = DigestUtil.md5Hex(ha1 + ":" + nonce + ":" + nc + ":c0ffee:auth:" + ha2, null);
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + URI
				+ "\", qop=auth, nc=" + nc + ", cnonce=\"c0ffee\", response=\"" + response + "\", opaque=\""
				+ field(challenge, "opaque") + "\"";
	}

	static User login(String authorization, String remoteAddr) throws Exception {
		DigestInfo digest = new DigestInfo();
		// The method must be the GET that answer() hashed into HA2.
		digest.parse("GET", authorization);
		digest.setRemoteAddress(remoteAddr);
		// There is no password here; the digest answer carries the proof.
		ISCredentials cred = ISCredentials.create(digest.getUserName(), null, null, null, null, URI, digest);
		return AuthenticationManager.authenticate(cred, null, null);
	}

	@Test
	void answeredChallengeLogsInOnceAndOnlyForItsClient() throws Exception {
		// A null previous nonce asks for a fresh challenge.
		String challenge = DigestAuthenticator.getAuthenticationHeader("127.0.0.1", null);
		assertTrue(challenge.startsWith("Digest realm=\""), challenge);
		// Each successful use needs a higher nonce count than the last one.
		assertEquals("erin", login(answer(challenge, "erin", "erin-Digest1", "00000001"), "127.0.0.1").getName());
		// the same nonce count again is a replay
		assertThrows(AccessException.class, () -> login(answer(challenge, "erin", "erin-Digest1", "00000001"), "127.0.0.1"));
		assertEquals("erin", login(answer(challenge, "erin", "erin-Digest1", "00000002"), "127.0.0.1").getName());
		// a nonce issued to another client
		assertThrows(AccessException.class, () -> login(answer(challenge, "erin", "erin-Digest1", "00000003"), "127.0.0.2"));
		assertThrows(AccessException.class, () -> login(answer(challenge, "erin", "wrong", "00000004"), "127.0.0.1"));
		// a nonce the server never issued
		String made = challenge.replaceAll("(nonce=\"\\d+:)[0-9a-f]+", "$1" + "0".repeat(32));
		assertThrows(AccessException.class, () -> login(answer(made, "erin", "erin-Digest1", "00000001"), "127.0.0.1"));
		// one long timed out
		String forged = challenge.replaceAll("nonce=\"\\d+:", "nonce=\"1:");
		assertThrows(AccessException.class, () -> login(answer(forged, "erin", "erin-Digest1", "00000001"), "127.0.0.1"));
		// the next challenge tells the client when its nonce has timed out
		assertFalse(DigestAuthenticator.getAuthenticationHeader("127.0.0.1", field(challenge, "nonce")).contains("stale"));
		assertTrue(DigestAuthenticator.getAuthenticationHeader("127.0.0.1", field(forged, "nonce")).contains("stale=true"));
	}

	@Test
	void usersNotAllowedDigestAreRefused() throws Exception {
		String challenge = DigestAuthenticator.getAuthenticationHeader("127.0.0.1", null);
		assertThrows(AccessException.class, () -> login(answer(challenge, "fred", "fred-Digest1", "00000001"), "127.0.0.1"));
		assertThrows(AccessException.class, () -> login(answer(challenge, "nobody", "x", "00000001"), "127.0.0.1"));
	}
}
