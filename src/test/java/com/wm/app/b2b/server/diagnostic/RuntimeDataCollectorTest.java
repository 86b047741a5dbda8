package com.wm.app.b2b.server.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.RepositoryManagerImpl;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerProperties;

/**
 * The diagnostic data collection: the DataCollector service run in a server started from the
 * home template, its runtime part with two threads deadlocked on each other's locks (into a zip
 * and into the in-memory fallback stream), and a zip named outside the log directory.
 */
class RuntimeDataCollectorTest {

	/**
	 * Shared by all tests: runtime.zip lies at its top, and the child server's home is its server
	 * folder.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void serverHome() throws Exception {
		// the server's configuration, with its defaults such as the date stamp format
		System.setProperties(new ServerProperties(System.getProperties()));
		Server.setResources(new Resources(home.toFile(), true));
		Server.loadConfiguration();
	}

	/** Starts a thread that holds first and then waits for second, until interrupted. */
	private static Thread lockInOrder(String name, ReentrantLock first, ReentrantLock second, CountDownLatch held) {
		Thread t = new Thread(() -> {
			first.lock();
			try {
				// Each thread counts down and then waits until both have, so each holds its first
				// lock before it asks for the second. The deadlock then never depends on timing.
				held.countDown();
				held.await();
				// lockInterruptibly lets the interrupt in the test's finally end the wait. With
				// lock() both threads would stay deadlocked.
				second.lockInterruptibly();
				second.unlock();
			} catch (InterruptedException e) {
				// released by the test
			} finally {
				first.unlock();
			}
		}, name);
		// Daemon, so a thread that is never released cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void runtimeInfoAndThreadDumpReportDeadlocks() throws Exception {
		ReentrantLock a = new ReentrantLock(), b = new ReentrantLock();
		CountDownLatch held = new CountDownLatch(2);
		Thread t1 = lockInOrder("diag-deadlock-1", a, b, held);
		Thread t2 = lockInOrder("diag-deadlock-2", b, a, held);
		try {
			// findDeadlockedThreads returns null until the JVM sees the cycle. This polls for at
			// most 100 × 50 ms = 5 s.
			for (int i = 0; i < 100 && ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null; i++)
				Thread.sleep(50);
			assertNotNull(ManagementFactory.getThreadMXBean().findDeadlockedThreads());

			File zip = home.resolve("runtime.zip").toFile();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				RuntimeDataCollector.getRuntimeData(true, out);
			}
			Map<String, String> entries = new LinkedHashMap<>();
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
				for (ZipEntry e; (e = in.getNextEntry()) != null;)
					entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// The LinkedHashMap keeps zip order, so this checks both the two names and RuntimeInfo
			// coming before ThreadDump.
			assertEquals("[runtime/RuntimeInfo.txt, runtime/ThreadDump.txt]", entries.keySet().toString());
			String info = entries.get("runtime/RuntimeInfo.txt");
			assertTrue(info.contains("Home: " + home.toFile()));
			// no licence key: the licensed part is reported off
			assertTrue(info.contains("Publish/subscribe licensed: false"));
			String dump = entries.get("runtime/ThreadDump.txt");
			// If the section is missing, indexOf gives -1 and substring throws, which fails the
			// test.
			String deadlocks = dump.substring(dump.indexOf("----- Deadlocked Threads -----"));
			assertTrue(deadlocks.contains("\"diag-deadlock-1\" Id=" + t1.getId()), deadlocks);
			assertTrue(deadlocks.contains("\"diag-deadlock-2\" Id=" + t2.getId()), deadlocks);
			// The waiting thread's entry names the owner of the lock it waits for.
			assertTrue(dump.contains("(a java.util.concurrent.locks.ReentrantLock$NonfairSync) owned by thread=\"diag-deadlock-2\""), dump);

			// the fallback when the zip cannot be written: both parts in one stream
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			RuntimeDataCollector.getRuntimeData(false, bytes);
			String text = bytes.toString(StandardCharsets.UTF_8);
			// Without a zip, the runtime info is written before the thread dump in the same
			// stream.
			assertTrue(text.indexOf("Home: " + home.toFile()) < text.indexOf("----- Deadlocked Threads -----"));
		} finally {
			t1.interrupt();
			t2.interrupt();
		}
	}

	@Test
	void zipNamesOutsideTheLogDirectoryAreRefused() throws Exception {
		IData pipe = IDataFactory.create();
		IDataCursor c = pipe.getCursor();
		// "../" would place the zip outside the log directory.
		IDataUtil.put(c, "filename", "../diag.zip");
		ServiceException e = assertThrows(ServiceException.class, () -> DataCollector.getDiagnosticData(pipe));
		assertTrue(String.valueOf(e.getMessage()).contains("Invalid zip file name: ../diag.zip"), e.getMessage());
		// On refusal no zip stream is put in the pipeline, and no file is written next to the logs
		// folder.
		assertNull(IDataUtil.get(c, "$diag_zipstream"));
		c.destroy();
		assertFalse(Files.exists(home.resolve("diag.zip")));
	}

	/**
	 * Child JVM, run from the server home as the server is: starts the parts the collectors read,
	 * in the order Server.run starts them, then asks the DataCollector service for diag.zip.
	 */
	public static void main(String[] args) {
		try {
			collect(System.getProperty("watt.server.homeDir"));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}
	}

	private static void collect(String dir) throws Exception {
		System.setProperties(new ServerProperties(System.getProperties()));
		Resources res = new Resources(dir, true);
		Server.setResources(res);
		// The work directory must exist before FileUtil is pointed at it.
		res.getWorkDir().mkdirs();
		FileUtil.setWorkDir(res.getWorkDir());
		Server.loadConfiguration();
		// Set before JDBCConnectionManager.init, so the embedded Derby database keeps its files
		// under the home's db folder.
		System.setProperty("derby.system.home", new File(dir, "db").getAbsolutePath());
		Scheduler.init();
		JournalLog.init(new String[0]);
		JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
		new RepositoryManagerImpl();
		JDBCConnectionManager.init();
		AuditLogManager.init();
		Statistics.init();
		ListenerAdmin.init();
		PackageManager.init();
		IData pipe = IDataFactory.create();
		IDataCursor c = pipe.getCursor();
		// A bare file name, so the zip is written to the server's logs folder, where the parent
		// looks for it.
		IDataUtil.put(c, "filename", "diag.zip");
		DataCollector.getDiagnosticData(pipe);
		System.exit(IDataUtil.get(c, "$diag_zipstream") != null ? 0 : 2);
	}

	@Test
	void diagnosticServiceZipsConfigurationRuntimeAndLogs() throws Exception {
		Path server = Files.createDirectories(home.resolve("server"));
		Path template = Paths.get("home", "config");
		try (Stream<Path> files = Files.walk(template)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = server.resolve("config").resolve(template.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to);
			}
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs this class's main with the server folder as both home and working directory.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dwatt.server.homeDir=" + server,
				RuntimeDataCollectorTest.class.getName()).directory(server.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("diag.txt").toFile()).start();
		boolean ended = p.waitFor(25, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly();
		assertTrue(ended, "collection did not end");
		assertEquals(0, p.exitValue(), Files.readString(home.resolve("diag.txt")));

		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(server.resolve("logs/diag.zip").toFile()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		assertTrue(names.containsAll(List.of("config/ServerAbout.txt", "config/JDBCPools.txt", "config/Server.cnf",
				"runtime/RuntimeInfo.txt", "runtime/ThreadDump.txt", "logs/server.log")), names.toString());
	}
}
