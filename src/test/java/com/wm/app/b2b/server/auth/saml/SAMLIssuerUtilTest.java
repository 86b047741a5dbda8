package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Runs the SAMLIssuerUtil main against a temporary server home and reads back the trusted
 * issuers file it writes under config/security/saml.
 */
class SAMLIssuerUtilTest {

	@TempDir
	static Path home;

	@Test
	void mainStoresIssuersAndARenameReplacesTheOldEntry() throws Exception {
		Server.setResources(new Resources(home.toFile(), true));
		SAMLIssuerUtil.main(new String[0]);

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
