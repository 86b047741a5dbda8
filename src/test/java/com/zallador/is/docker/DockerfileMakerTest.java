package com.zallador.is.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the DockerfileMaker main in a child JVM, as from an install's IntegrationServer/docker
 * directory, and checks the Dockerfiles it writes.
 */
class DockerfileMakerTest {

	@TempDir
	Path root;

	/**
	 * Runs main in a child JVM with this JVM's java binary and classpath. The working directory is
	 * where main looks for the install, and the exit code is returned.
	 */
	private int run(Path workDir, String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> cmd = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
				DockerfileMaker.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		// The 20-second limit turns a hanging main into a failure. The process is killed before
		// the assertion so none is left running.
		boolean ended = p.waitFor(20, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "main did not end");
		return p.exitValue();
	}

	/** An install root whose inst1 instance holds core and custom packages; returns IntegrationServer/docker. */
	private Path install() throws Exception {
		Path is = root.resolve("IntegrationServer");
		Path pkgs = is.resolve("instances/inst1/packages");
		for (String p : new String[] { "Default", "WmRoot", "WmPublic", "Orders" })
			Files.createDirectories(pkgs.resolve(p));
		// A plain file in the packages directory; the expected lists below show that it is not
		// copied.
		Files.writeString(pkgs.resolve("WmNotes.txt"), "a file, not a package");
		return Files.createDirectories(is.resolve("docker"));
	}

	@Test
	void baseAndPackageDockerfilesListTheInstancePackages() throws Exception {
		Path docker = install();
		// "-p 5555,9999" becomes one EXPOSE line per port, and these are the last two lines.
		assertEquals(0, run(docker, "base", "-i", "inst1", "-f", "Dockerfile_Base", "-p", "5555,9999", "-jdk", "true"));
		List<String> base = Files.readAllLines(docker.resolve("Dockerfile_Base"));
		assertEquals("FROM centos:7", base.get(0));
		assertTrue(base.contains("COPY ./jvm/jvm/ /sag/jvm/jvm/"));
		assertTrue(base.contains("ENV INSTANCE_NAME=inst1"));
		List<String> copied = new ArrayList<>();
		for (String line : base)
			if (line.startsWith("COPY ./IntegrationServer/instances/${INSTANCE_NAME}/packages/"))
				copied.add(line.split("/")[5]);
		// Sorted because the order of the directory listing is not fixed.
		copied.sort(null);
		// Only Default and the Wm packages go into the base image. Orders is left for the package
		// Dockerfile.
		assertEquals(Arrays.asList("Default", "WmPublic", "WmRoot"), copied);
		assertEquals(Arrays.asList("EXPOSE 5555", "EXPOSE 9999"), base.subList(base.size() - 2, base.size()));

		assertEquals(0, run(docker, "package", "-i", "inst1", "-m", "my_is_image", "-f", "Dockerfile_Pkg"));
		List<String> pkg = Files.readAllLines(docker.resolve("Dockerfile_Pkg"));
		assertEquals("FROM my_is_image", pkg.get(0));
		assertTrue(pkg.contains("COPY ./Orders/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/packages/Orders/"));
		// Exactly one COPY: the custom package Orders, and none of the core packages.
		assertEquals(1, pkg.stream().filter(l -> l.startsWith("COPY ")).count());
		assertEquals("CMD cd /sag/profiles/IS_inst1/bin && ./console.sh", pkg.get(pkg.size() - 1));
	}

	@Test
	void missingRequiredOptionsExitWithUsage() throws Exception {
		Path docker = install();
		// the base command needs ports; the package command a base image
		assertEquals(1, run(docker, "base", "-i", "inst1", "-f", "Dockerfile_Base"));
		assertEquals(1, run(docker, "package", "-i", "inst1", "-f", "Dockerfile_Pkg"));
		// This is the output of the package run, the last one.
		assertTrue(Files.readString(root.resolve("out.txt")).contains("USAGE: java com.zallador.is.docker.DockerfileMaker"));
		assertFalse(Files.exists(docker.resolve("Dockerfile_Base")));
		assertFalse(Files.exists(docker.resolve("Dockerfile_Pkg")));
	}

	@Test
	void packageDockerfileFromAStagingWorkerDirectory() throws Exception {
		// There is no IntegrationServer/docker directory here. The install sits under
		// staging/installs at the temp root, and main is run from build/staging/worker.
		Files.createDirectories(root.resolve("staging/installs/IntegrationServer/instances/inst1/packages/Orders"));
		Path worker = Files.createDirectories(root.resolve("build/staging/worker"));
		assertEquals(0, run(worker, "package", "-i", "inst1", "-m", "my_is_image", "-f", "Dockerfile_Pkg"));
		assertTrue(Files.readAllLines(worker.resolve("Dockerfile_Pkg"))
				.contains("COPY ./Orders/ /sag/IntegrationServer/instances/${INSTANCE_NAME}/packages/Orders/"));
	}
}
