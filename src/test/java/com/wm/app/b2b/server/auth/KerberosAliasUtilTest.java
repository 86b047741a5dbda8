package com.wm.app.b2b.server.auth;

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
 * Runs the KerberosAliasUtil main against a temporary server home and reads back the alias file
 * it writes under config/security/kerberos.
 */
class KerberosAliasUtilTest {

	@TempDir
	static Path home;

	@Test
	void mainStoresAliasesAndARenameReplacesTheOldEntry() throws Exception {
		Server.setResources(new Resources(home.toFile(), true));
		KerberosAliasUtil.main(new String[0]);

		File file = home.resolve("config/security/kerberos/kerberos_aliases.cnf").toFile();
		assertTrue(file.isFile());
		IData stored = new IDataXMLCoder().readFromFile(file);
		IDataCursor c = stored.getCursor();
		IData alias2 = IDataUtil.getIData(c, "krbAlias2");
		c.destroy();
		IDataCursor a = alias2.getCursor();
		assertEquals("jaasContext2", IDataUtil.getString(a, "JaasContext"));
		assertEquals("servicePrincipalName2", IDataUtil.getString(a, "ServicePrincipalName"));
		assertEquals("hostname", IDataUtil.getString(a, "ServicePrincipalNameFormat"));
		a.destroy();

		// the admin page saves an edited alias with its former name in oldAliasName
		IData edit = KerberosAliasUtil.getKerberosAlias("krbAlias1").getIData();
		IDataCursor e = edit.getCursor();
		IDataUtil.put(e, "oldAliasName", "krbAlias1");
		IDataUtil.put(e, "KrbAliasName", "krbAlias3");
		e.destroy();
		KerberosAliasUtil.addKerberosAlias(edit);

		KerberosAliasUtil.init(file.getPath());
		assertNull(KerberosAliasUtil.getKerberosAlias("krbAlias1"));
		assertEquals("krbAlias3", KerberosAliasUtil.getKerberosAlias("krbAlias3").getAliasName());
		assertEquals("krbAlias2", KerberosAliasUtil.getKerberosAlias("krbAlias2").getAliasName());
	}
}
