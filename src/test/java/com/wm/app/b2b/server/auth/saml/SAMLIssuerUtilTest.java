package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Runs the SAMLIssuerUtil main from a temporary server home and reads back the trusted
 * issuers file it writes under config/security/saml.
 */
class SAMLIssuerUtilTest {

	@TempDir
	static Path home;

	@Test
	void mainStoresIssuersAndARenameReplacesTheOldEntry() throws Exception {
		// the main, run from the server home as a user would
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SAMLIssuerUtil.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		assertEquals(0, p.exitValue(), Files.readString(home.resolve("out.txt")));

		File file = home.resolve("config/security/saml/trusted_saml_issuers.cnf").toFile();
		assertTrue(file.isFile());
		IData stored = new IDataXMLCoder().readFromFile(file);
		IDataCursor c = stored.getCursor();
		for (String name : new String[] { "SAMPLE STS", "ESB STS", "PicketLink STS", "Metro STS" }) {
			IData issuer = IDataUtil.getIData(c, name);
			IDataCursor i = issuer.getCursor();
			assertEquals(name, IDataUtil.getString(i, "IssuerName"));
			assertEquals("sts_truststore", IDataUtil.getString(i, "TruststoreAlias"));
			assertEquals("sts", IDataUtil.getString(i, "CertAlias"));
			i.destroy();
		}
		c.destroy();

		// in the server, an edited issuer is saved with its former name in oldIssuerName
		Server.setResources(new Resources(home.toFile(), false));
		IData edit = new SAMLIssuer("Metro2 STS", "other_truststore", "sts2", 30).getIData();
		IDataCursor e = edit.getCursor();
		IDataUtil.put(e, "oldIssuerName", "Metro STS");
		e.destroy();
		SAMLIssuerUtil.addIssuer(edit);

		SAMLIssuerUtil.init(file.getPath());
		assertNull(SAMLIssuerUtil.getSAMLIssuer("Metro STS"));
		SAMLIssuer renamed = SAMLIssuerUtil.getSAMLIssuer("Metro2 STS");
		assertEquals("other_truststore", renamed.getTruststoreAlias());
		assertEquals("sts2", renamed.getCertAlias());
		assertEquals(30, renamed.getClockSkew());
	}
}
