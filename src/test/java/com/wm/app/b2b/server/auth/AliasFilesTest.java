package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The Kerberos aliases and trusted SAML issuers, kept in their files under the server's
 * config/security: stored entries read back from the file, and an entry saved with its former
 * name (as the admin pages save an edit) replaces the old one.
 */
class AliasFilesTest {

	/**
	 * One home for the whole class; the alias and issuer files are written under it and read back
	 * from it.
	 */
	@TempDir
	static Path home;

	/**
	 * Puts the former name under oldKey and returns the same entry, changed in place. The former
	 * name is what turns the add into a rename instead of a second entry.
	 */
	static IData renamed(IData entry, String oldKey, String oldName) {
		IDataCursor c = entry.getCursor();
		IDataUtil.put(c, oldKey, oldName);
		c.destroy();
		return entry;
	}

	static String krbField(String alias, String key) {
		return IDataUtil.getString(KerberosAliasUtil.getKerberosAlias(alias).getIData().getCursor(), key);
	}

	@Test
	void storedEntriesAreReadBackAndARenameReplacesTheOldOne() throws Exception {
		Server.setResources(new Resources(home.toFile(), false));
		File conf = Server.getConfDir();
		KerberosAliasUtil.createTestData();
		SAMLIssuerUtil.createTestData();

		IData krb = KerberosAliasUtil.getKerberosAlias("krbAlias1").getIData();
		IDataCursor c = krb.getCursor();
		// The new name goes in KrbAliasName while oldAliasName keeps krbAlias1, so the save must
		// drop krbAlias1.
		IDataUtil.put(c, "KrbAliasName", "krbAlias3");
		c.destroy();
		KerberosAliasUtil.addKerberosAlias(renamed(krb, "oldAliasName", "krbAlias1"));
		SAMLIssuerUtil.addIssuer(renamed(new SAMLIssuer("Metro2 STS", "other_truststore", "sts2", 30).getIData(),
				"oldIssuerName", "Metro STS"));

		// init rereads the files, so the checks below see what was written to disk rather than
		// what the add calls left in memory.
		KerberosAliasUtil.init(new File(conf, "security/kerberos/kerberos_aliases.cnf").getPath());
		SAMLIssuerUtil.init(new File(conf, "security/saml/trusted_saml_issuers.cnf").getPath());
		assertNull(KerberosAliasUtil.getKerberosAlias("krbAlias1"));
		assertEquals("jaasContext1", krbField("krbAlias3", "JaasContext"));
		assertEquals("hostname", krbField("krbAlias2", "ServicePrincipalNameFormat"));
		assertNull(SAMLIssuerUtil.getSAMLIssuer("Metro STS"));
		assertEquals("sts_truststore", SAMLIssuerUtil.getSAMLIssuer("ESB STS").getTruststoreAlias());
		SAMLIssuer metro2 = SAMLIssuerUtil.getSAMLIssuer("Metro2 STS");
		assertEquals("sts2", metro2.getCertAlias());
		assertEquals(30, metro2.getClockSkew());
	}
}
