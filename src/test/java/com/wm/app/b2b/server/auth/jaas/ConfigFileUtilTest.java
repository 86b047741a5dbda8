package com.wm.app.b2b.server.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the ConfigFileUtil main, which applies sub.cnf of the working directory to the
 * CentraSiteIntegratorLogin context of is_jaas.cnf there, in a child JVM.
 */
class ConfigFileUtilTest {

	/**
	 * A context besides the target one, which must come through byte for byte.
	 */
	private static final String OTHER = "Other {\n  com.sun.security.auth.module.UnixLoginModule required;\n};\n";

	@TempDir
	Path dir;

	/**
	 * Runs in a child JVM because main works in its working directory, and a running JVM can't
	 * change its own. Output goes to a file so the child can't block on a full pipe.
	 */
	private String runMain(String jaas, String sub) throws Exception {
		Files.writeString(dir.resolve("is_jaas.cnf"), jaas);
		Files.writeString(dir.resolve("sub.cnf"), sub);
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ConfigFileUtil.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		// The wait is bounded, and a hung child is killed so the test fails instead of hanging.
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		return Files.readString(dir.resolve("is_jaas.cnf"));
	}

	@Test
	void mainReplacesTheContextBlock() throws Exception {
		String block = "CentraSiteIntegratorLogin {\n  com.sun.security.auth.module.Krb5LoginModule required useTicketCache=true;\n};";
		String result = runMain(OTHER + "CentraSiteIntegratorLogin {\n  old.Module required;\n};\nLast {\n  x.Y optional;\n};\n", block);
		// The block takes the old block's place, before Last. It has no trailing newline, so the
		// file's own newline follows it.
		assertEquals(OTHER + block + "\nLast {\n  x.Y optional;\n};\n", result);
	}

	@Test
	void mainAppendsANewContextAndRevertsUnparsableEntries() throws Exception {
		String block = "CentraSiteIntegratorLogin {\n  com.sun.security.auth.module.Krb5LoginModule required;\n};";
		// A context not yet present is appended after a blank line, with a newline at the end.
		assertEquals(OTHER + "\n" + block + "\n", runMain(OTHER, block));

		// an entry without its control flag does not parse: the earlier file is written back
		String original = OTHER + "CentraSiteIntegratorLogin {\n  old.Module required;\n};\n";
		assertEquals(original, runMain(original, "CentraSiteIntegratorLogin {\n  broken.Module ;\n};"));
	}
}
