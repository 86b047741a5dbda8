package com.wm.app.b2b.server.auth;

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
 * Runs the KerberosAliasUtil main from a temporary server home and reads back the alias file
 * it writes under config/security/kerberos.
 */
class KerberosAliasUtilTest {

	@TempDir
	static Path home;

	@Test
	void mainStoresAliasesAndARenameReplacesTheOldEntry() throws Exception {
		// the main, run from the server home as a user would
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), KerberosAliasUtil.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		assertEquals(0, p.exitValue(), Files.readString(home.resolve("out.txt")));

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

		// in the server, the admin page saves an edited alias with its former name in oldAliasName
		Server.setResources(new Resources(home.toFile(), false));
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
