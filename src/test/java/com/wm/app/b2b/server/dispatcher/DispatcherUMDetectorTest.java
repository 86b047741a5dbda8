package com.wm.app.b2b.server.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

/** Detection of a local realm from its adapter file, in the messaging server's folder beside the server's own. */
class DispatcherUMDetectorTest {

	@TempDir
	Path root;

	@Test
	void theRealmURLHasTheSchemeOfTheDetectedAdapter() throws Exception {
		Path adapters = root.resolve("UniversalMessaging/server/umserver/data/RealmSpecific").resolve(UMDetector.UM_ADAPTERS_FILE);
		Files.createDirectories(adapters.getParent());
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(adapters))) {
			out.writeInt(1);
			out.writeUTF("nhp");
			out.writeUTF("umserver");
			out.writeUTF("0.0.0.0");
			out.writeInt(9100);
			out.writeBoolean(true);
		}
		Server.setResources(new Resources(root.resolve("IntegrationServer").toString(), true));
		assertEquals("nhp://localhost:9100", UMDetector.getInstance().getRealmURL());
	}
}
