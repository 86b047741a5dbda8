package com.wm.app.b2b.server.globalvariables;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.util.GlobalVariables;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.util.security.WmSecureString;

class GlobalVariablesTest {

	@TempDir
	static Path root;
	static File home;

	@BeforeAll
	static void start() throws Exception {
		home = SubsystemHome.start(root);
		GlobalVariablesManager.initialize();
	}

	/**
	 * Plain and secure variables are saved to globalVariables.cnf, the secure value only in the
	 * outbound password store, and both come back after a restart and a master password change.
	 */
	@Test
	void variablesPersistWithSecureValueInPasswordStore() throws Exception {
		GlobalVariablesManager gv = GlobalVariablesManager.getInstance();
		gv.addGlobalVariable("region", "north", false);
		gv.addGlobalVariable("dbSecret", "s3cr3t-Value", true);
		// A duplicate name is refused even with a different value.
		assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("region", "south", false));

		String cnf = new String(Files.readAllBytes(new File(home, "config/globalVariables.cnf").toPath()));
		assertTrue(cnf.contains("north"), cnf);
		// The plain value is written to the file, the secure one is not; the variable holds a
		// handle into the outbound password store.
		assertFalse(cnf.contains("s3cr3t-Value"), cnf);

		// The master password changes before the restart, so the secret must still be readable
		// under the new one.
		OutboundPasswordAdministrator.updateMasterPassword(new WmSecureString("manage"), new WmSecureString("n3wMaster!"));
		assertTrue(OutboundPasswordAdministrator.verifyMasterPassword(new WmSecureString("n3wMaster!")));

		GlobalVariablesManager.shutdown();
		GlobalVariablesManager.initialize();
		GlobalVariablesManager again = GlobalVariablesManager.getInstance();
		assertEquals("north", again.getGlobalVariableValue("region").getValue());
		GlobalVariables.GlobalVariableValue secret = again.getGlobalVariableValue("dbSecret");
		assertTrue(secret.isSecure());
		assertEquals("s3cr3t-Value", OutboundPasswordManager.retrievePassword(secret.getValue()).toString());
	}

	/**
	 * Names with reserved characters, over-long names and empty plain values are refused; a secure
	 * variable may be empty, and removing it removes its value from the password store.
	 */
	@Test
	void invalidVariablesAreRefusedAndSecretsRemoved() throws Exception {
		GlobalVariablesManager gv = GlobalVariablesManager.getInstance();
		assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("bad:name", "v", false));
		// A 256-character name is refused.
		assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("x".repeat(256), "v", false));
		assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("emptyPlain", "", false));
		assertFalse(gv.globalVariableExists("bad:name") || gv.globalVariableExists("emptyPlain"));

		// A secure variable may have no value, unlike a plain one.
		gv.addGlobalVariable("emptySecret", null, true);
		gv.addGlobalVariable("token", "t0ken", true);
		String handle = gv.getGlobalVariableValue("token").getValue();
		assertEquals("t0ken", OutboundPasswordManager.retrievePassword(handle).toString());
		gv.removeGlobalVariable("token");
		assertFalse(gv.globalVariableExists("token"));
		// The handle from before removal no longer resolves once the variable is gone.
		assertNull(OutboundPasswordManager.retrievePassword(handle));
		assertTrue(gv.globalVariableExists("emptySecret"));
	}
}
