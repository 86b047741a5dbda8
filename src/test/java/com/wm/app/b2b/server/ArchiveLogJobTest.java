package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.stats.Statistics;

/**
 * The statistics log and log rotation. The statistics log (Statistics.init) and the HTTP
 * log (watt.server.httplog) are opened as the server opens them and a statistics line written; the "Log Recycle" job renames each to a dated file and
 * starts it anew, at the interval server.cnf sets.
 */
class ArchiveLogJobTest {

	@TempDir
	File home;

	@Test
	void recycleRenamesTheOpenLogsAndStartsThemAnew() throws Exception {
		new File(home, "config").mkdirs();
		Files.write(new File(home, "config/server.cnf").toPath(),
				"watt.server.statsLogRotateInterval=60\nwatt.server.httplog=true\n".getBytes());
		JournalHome.boot(home);
		Statistics.init();
		// Loads and initializes Dispatch. http.log is expected to exist after this.
		Class.forName(Dispatch.class.getName());
		File logs = new File(home, "logs");
		File stats = new File(logs, "stats.log");
		File http = new File(logs, "http.log");
		// a statistics line, as the StatEvent handler writes it: the header's twelve columns in hex
		Statistics.oldStatLogger(Statistics.getStatValues());
		assertTrue(Pattern.compile("TotalMem.*\\n.* [0-9a-f]{16} [0-9a-f]{16}( [0-9a-f]{4,8}){10}\\s").matcher(read(stats)).find(), read(stats));
		assertTrue(http.exists());
		// The interval in server.cnf is in minutes: 60 gives 60 * 60000 = 3600000 ms.
		assertEquals(60 * 60000L, ArchiveLogJob.getInterval());

		// the files are stamped with the day of an hour ago (a run just after midnight names the day that ended)
		String day = dayOfAnHourAgo();
		new ArchiveLogJob().run();
		// If the run crossed 01:00, the day of an hour ago moved on after it was computed, so
		// compute it again.
		if (!new File(logs, "stats" + day + ".log").exists()) {
			day = dayOfAnHourAgo();
		}
		assertTrue(read(new File(logs, "stats" + day + ".log")).contains("TotalMem"));
		assertTrue(new File(logs, "http" + day + ".log").exists());
		String fresh = read(stats);
		// The restarted stats log holds only the start marker, no rows from before the rotation.
		assertTrue(fresh.contains("---( Start )---") && !fresh.contains("TotalMem"), fresh);
		assertTrue(http.exists());
	}

	private static String dayOfAnHourAgo() {
		// 3600000 ms is one hour.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 3600000));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
