package com.wm.app.b2b.server.csrfguard;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSRF guard as the server starts it from config/security/csrf, asked what HTTPInvokeHandler asks. */
class CSRFGuardTest {
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		// Set before Resources is built on the same directory.
		System.setProperty("watt.server.homeDir", home.toString());
		Server.setResources(new Resources(home.toFile(), true));
		File csrf = Server.getResources().getCSRFDir();
		csrf.mkdirs();
		// The header and footer files must exist in the csrf directory before initialize.
		Files.write(new File(csrf, "csrf_header.js.txt").toPath(), "<script>".getBytes());
		Files.write(new File(csrf, "csrf_footer.js.txt").toPath(), "</script>".getBytes());
		IData cnf = IDataFactory.create();
		IDataCursor c = cnf.getCursor();
		c.insertAfter("csrfGuardEnabled", "true");
		c.insertAfter("action", "DENY");
		// Newline-separated patterns. '*' matches any tail, and matching ignores case, as
		// "batchclient" shows.
		c.insertAfter("userAgents", "curl/*\nBatchClient");
		c.insertAfter("landingPages", "invoke/public:home*");
		c.destroy();
		new IDataXMLCoder().writeToFile(new File(csrf, "csrfguard.cnf"), cnf);
		// Reads the csrfguard.cnf written just above.
		CSRFGuardManager.initialize(); // as Server.run does
	}

	@Test
	void invokesNeedTheTokenExceptLandingPagesAndExemptAgents() throws Exception {
		CSRFGuardManager m = CSRFGuardManager.getInstance();
		assertTrue(m.isCSRFGuardEnabled());
		assertEquals("DENY", m.getActionToPerform());
		assertTrue(m.needToCheckToken("invoke/shop:order"));
		assertFalse(m.needToCheckToken("invoke/public:homePage"));
		assertTrue(m.isAgentAllowed("curl/8.1"));
		assertTrue(m.isAgentAllowed("batchclient"));
		assertFalse(m.isAgentAllowed("Mozilla/5.0"));
		// A request without a user agent is never exempt.
		assertFalse(m.isAgentAllowed(null));
		// Each call makes a new token.
		assertNotEquals(m.generateCSRFToken(), m.generateCSRFToken());
	}

	@Test
	void savedSettingsTakeEffectAndPersist() throws Throwable {
		CSRFGuardManager m = CSRFGuardManager.getInstance();
		IData off = IDataFactory.create();
		IDataCursor c = off.getCursor();
		c.insertAfter("csrfGuardEnabled", "false");
		c.insertAfter("action", "REDIRECT");
		c.destroy();
		// The saved IData holds only these two keys. userAgents still shows in the file, so saving
		// merges with the stored settings.
		m.saveCSRFGuardSettings(off);
		try {
			assertFalse(m.needToCheckToken("invoke/shop:order"));
			IData saved = new IDataXMLCoder().readFromFile(new File(Server.getResources().getCSRFDir(), "csrfguard.cnf"));
			IDataCursor s = saved.getCursor();
			assertTrue(s.first("action"));
			assertEquals("REDIRECT", s.getValue());
			assertTrue(s.first("userAgents"));
			assertEquals("curl/*\nBatchClient", s.getValue());
		} finally {
			IData on = IDataFactory.create();
			IDataCursor o = on.getCursor();
			o.insertAfter("csrfGuardEnabled", "true");
			o.insertAfter("action", "DENY");
			o.destroy();
			m.saveCSRFGuardSettings(on);
		}
	}
}
