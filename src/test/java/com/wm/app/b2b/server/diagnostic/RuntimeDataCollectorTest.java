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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerProperties;

/**
 * Writes the runtime part of the diagnostic data, as DataCollector does, into a zip and into the
 * in-memory fallback stream, with two threads deadlocked on each other's locks; and asks the
 * DataCollector service for a zip named outside the log directory.
 */
class RuntimeDataCollectorTest {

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
				held.countDown();
				held.await();
				second.lockInterruptibly();
				second.unlock();
			} catch (InterruptedException e) {
				// released by the test
			} finally {
				first.unlock();
			}
		}, name);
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
			assertEquals("[runtime/RuntimeInfo.txt, runtime/ThreadDump.txt]", entries.keySet().toString());
			String info = entries.get("runtime/RuntimeInfo.txt");
			assertTrue(info.contains("Home: " + home.toFile()));
			// no licence key: the licensed part is reported off
			assertTrue(info.contains("Publish/subscribe licensed: false"));
			String dump = entries.get("runtime/ThreadDump.txt");
			String deadlocks = dump.substring(dump.indexOf("----- Deadlocked Threads -----"));
			assertTrue(deadlocks.contains("\"diag-deadlock-1\" Id=" + t1.getId()), deadlocks);
			assertTrue(deadlocks.contains("\"diag-deadlock-2\" Id=" + t2.getId()), deadlocks);
			assertTrue(dump.contains("(a java.util.concurrent.locks.ReentrantLock$NonfairSync) owned by thread=\"diag-deadlock-2\""), dump);

			// the fallback when the zip cannot be written: both parts in one stream
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			RuntimeDataCollector.getRuntimeData(false, bytes);
			String text = bytes.toString(StandardCharsets.UTF_8);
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
		IDataUtil.put(c, "filename", "../diag.zip");
		ServiceException e = assertThrows(ServiceException.class, () -> DataCollector.getDiagnosticData(pipe));
		assertTrue(String.valueOf(e.getMessage()).contains("Invalid zip file name: ../diag.zip"), e.getMessage());
		assertNull(IDataUtil.get(c, "$diag_zipstream"));
		c.destroy();
		assertFalse(Files.exists(home.resolve("diag.zip")));
	}
}
