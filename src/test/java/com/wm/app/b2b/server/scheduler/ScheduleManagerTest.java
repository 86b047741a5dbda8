package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduleManagerTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void start() throws Exception {
		SubsystemHome.start(root);
		AuditLogManager.init();
		Statistics.init();
		UserManager.init();
		ACLManager.init();
		ThreadManager.init();
		StateManager.init();
		InvokeManager.init();
		SubsystemHome.markStarted();
		// paused until the second test, so the first one sees tasks as they were stored
		ScheduleManager.pause();
		ScheduleManager.init();
	}

	@AfterAll
	static void stop() {
		ScheduleManager.shutdown();
	}

	/**
	 * One-time, repeating and complex tasks are stored in IS_USER_TASKS of ISInternal and can be
	 * updated, suspended, resumed and cancelled.
	 */
	@Test
	@Order(1)
	void tasksAreStoredAndManaged() throws Exception {
		long later = System.currentTimeMillis() + 3600_000L;
		IData in = IDataFactory.create();
		IDataUtil.put(in.getCursor(), "greeting", "hello");
		String once = ScheduleManager.addOneTimeTask("once", "test.sched:once", "$any", "Administrator", 0, 0, later, in, false, null, false);
		String every = ScheduleManager.addRepeatingTask("every", "test.sched:every", "$any", "Administrator", 0, 0, 60_000L, false, later, 0, null, false, null, false);
		String complex = ScheduleManager.addComplexTask("complex", "test.sched:complex", "$any", "Administrator", 0, 0, 1L, 1, 0, 0, 0, false, later, 0, null, false, null, false);

		ScheduledTask t = ScheduleManager.getTask(once);
		assertEquals("test.sched:once", t.getService());
		assertEquals("Administrator", t.getUser());
		assertEquals("hello", IDataUtil.getString(t.getInputs().getCursor(), "greeting"));
		assertEquals(60_000L, ScheduleManager.getTask(every).getInterval());
		assertEquals(1L, ScheduleManager.getTask(complex).getMinuteMask());
		// minute 0 of hour 0 on any day: the first midnight from the start
		java.util.Calendar midnight = java.util.Calendar.getInstance();
		midnight.setTimeInMillis(later);
		midnight.set(java.util.Calendar.SECOND, 0);
		midnight.set(java.util.Calendar.MILLISECOND, 0);
		if (midnight.get(java.util.Calendar.HOUR_OF_DAY) != 0 || midnight.get(java.util.Calendar.MINUTE) != 0) {
			midnight.add(java.util.Calendar.DAY_OF_MONTH, 1);
			midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
			midnight.set(java.util.Calendar.MINUTE, 0);
		}
		assertEquals(midnight.getTimeInMillis(), ScheduleManager.getTask(complex).getNextRun());

		ScheduleManager.updateOneTimeTask(once, "once more", "test.sched:other", "$any", "Administrator", 0, 0, later, null, false, null, false);
		assertEquals("test.sched:other", ScheduleManager.getTask(once).getService());
		assertEquals("once more", ScheduleManager.getTask(once).getDescription());

		assertTrue(ScheduleManager.suspendTask(every));
		assertEquals(2, ScheduleManager.getTask(every).getState());
		assertFalse(ScheduleManager.suspendTask(every));
		assertTrue(ScheduleManager.resumeTask(every));
		assertEquals(0, ScheduleManager.getTask(every).getState());

		assertTrue(ScheduleManager.cancelTask(complex));
		java.sql.SQLException gone = assertThrows(java.sql.SQLException.class, () -> ScheduleManager.getTask(complex));
		assertEquals(ScheduleManager.SCHED_DB_INVALID_TASK_ID, gone.getErrorCode());
		assertNotNull(ScheduleManager.getTask(once));
	}

	/**
	 * The scheduler thread takes up the next task; one whose service
	 * does not exist is suspended with that error.
	 */
	@Test
	@Order(2)
	void nextTaskWithUnknownServiceIsSuspended() throws Exception {
		ScheduleManager.resume();
		String id = ScheduleManager.addOneTimeTask("ghost", "test.sched:ghost", "$any", "Administrator", 0, 0, System.currentTimeMillis(), null, false, null, false);
		ScheduledTask t = ScheduleManager.getTask(id);
		for (int i = 0; i < 100 && t.getState() != 2; i++) {
			Thread.sleep(100);
			t = ScheduleManager.getTask(id);
		}
		assertEquals(2, t.getState());
		assertTrue(t.getLastError().contains("test.sched:ghost"), t.getLastError());
	}

	/**
	 * A due task runs its service, with its inputs, as its user; a one-time task, also one whose
	 * time is not on a whole second, runs once and is then removed.
	 */
	@Test
	@Order(3)
	void dueTaskRunsItsServiceAsItsUser() throws Exception {
		Recorder svc = new Recorder();
		Namespace.current().putNode(svc);
		IData in = IDataFactory.create();
		IDataUtil.put(in.getCursor(), "greeting", "hello");
		long now = System.currentTimeMillis();
		String id = ScheduleManager.addOneTimeTask("run", "testsched:recorder", "$any", "Administrator", 0, 0, now - now % 1000 + 1500, in, false, null, false);
		for (int i = 0; i < 100 && svc.user == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Administrator", svc.user);
		assertEquals("hello", svc.greeting);
		java.sql.SQLException gone = null;
		for (int i = 0; i < 50 && gone == null; i++) {
			try {
				ScheduleManager.getTask(id);
				Thread.sleep(100);
			} catch (java.sql.SQLException e) {
				gone = e;
			}
		}
		assertNotNull(gone, "the task is still stored");
		assertEquals(1, svc.runs.get());
	}

	/**
	 * A repeating task whose start is not on a whole second runs once at each due time, not again
	 * and again until the clock passes the start's grid point.
	 */
	@Test
	@Order(4)
	void repeatingTaskRunsOnceAtEachDueTime() throws Exception {
		Recorder svc = new Recorder();
		Namespace.current().putNode(svc);
		long now = System.currentTimeMillis();
		long start = now - now % 1000 + 1500;
		String id = ScheduleManager.addRepeatingTask("repeat", "testsched:recorder", "$any", "Administrator", 0, 0, 2000L, false, start, 0, null, false, null, false);
		Thread.sleep(start + 4200 - System.currentTimeMillis());
		ScheduleManager.cancelTask(id);
		// due at the start's second and two seconds and four seconds later
		assertEquals(3, svc.runs.get());
	}

	/** An hour that a daylight-saving change skips on a matching day moves the run to the next matching day. */
	@Test
	@Order(5)
	void complexTaskSkipsAnHourMissingOnDaylightSavingDay() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
		try {
			java.time.ZoneId berlin = java.time.ZoneId.of("Europe/Berlin");
			long start = java.time.ZonedDateTime.of(2027, 3, 27, 12, 0, 0, 0, berlin).toInstant().toEpochMilli();
			// 02:30 on day 28; 28 March 2027 has no 02:30 there
			String id = ScheduleManager.addComplexTask("dst", "testsched:recorder", "$any", "Administrator", 0, 0, 1L << 30, 1 << 2, 1 << 27, 0, 0, false, start, 0, null, false, null, false);
			assertEquals(java.time.ZonedDateTime.of(2027, 4, 28, 2, 30, 0, 0, berlin).toInstant().toEpochMilli(), ScheduleManager.getTask(id).getNextRun());
			ScheduleManager.cancelTask(id);
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** A scheduler shut down while paused and started again runs its due tasks. */
	@Test
	@Order(6)
	void schedulerStartedAgainAfterAPausedShutdownRunsTasks() throws Exception {
		ScheduleManager.pause();
		ScheduleManager.shutdown();
		ScheduleManager.init();
		Recorder svc = new Recorder();
		Namespace.current().putNode(svc);
		ScheduleManager.addOneTimeTask("again", "testsched:recorder", "$any", "Administrator", 0, 0, System.currentTimeMillis(), null, false, null, false);
		for (int i = 0; i < 100 && svc.runs.get() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, svc.runs.get());
	}

	/** A scheduler pass gives back each pooled connection it takes once, not twice. */
	@Test
	@Order(7)
	void aSchedulerPassReleasesEachConnectionItTakesOnce() throws Exception {
		ScheduleManager.pause();
		java.lang.reflect.Field field = ScheduleDB.class.getDeclaredField("gPool");
		field.setAccessible(true);
		com.wm.jdbc.IJDBCConnPool pool = (com.wm.jdbc.IJDBCConnPool) field.get(null);
		Thread me = Thread.currentThread();
		java.util.concurrent.atomic.AtomicInteger taken = new java.util.concurrent.atomic.AtomicInteger();
		java.util.concurrent.atomic.AtomicInteger released = new java.util.concurrent.atomic.AtomicInteger();
		field.set(null, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { com.wm.jdbc.IJDBCConnPool.class }, (p, m, args) -> {
			if (Thread.currentThread() == me && m.getName().equals("getConnection"))
				taken.incrementAndGet();
			if (Thread.currentThread() == me && m.getName().equals("releaseConnection"))
				released.incrementAndGet();
			try {
				return m.invoke(pool, args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause();
			}
		}));
		try {
			ScheduleDB.runNextTask();
		} finally {
			field.set(null, pool);
			ScheduleManager.resume();
		}
		assertTrue(taken.get() > 0);
		assertEquals(taken.get(), released.get());
	}

	static class Recorder extends BaseService {
		volatile String user;
		volatile String greeting;
		final java.util.concurrent.atomic.AtomicInteger runs = new java.util.concurrent.atomic.AtomicInteger();

		Recorder() {
			super(new Package("TestSched"), NSName.create("testsched:recorder"), NSServiceType.create("spec", "unknown"));
		}

		public Values baseInvoke(Values pipe) throws Exception {
			return Values.use(baseInvoke((IData) pipe));
		}

		public IData baseInvoke(IData pipe) throws Exception {
			IDataCursor c = pipe.getCursor();
			greeting = IDataUtil.getString(c, "greeting");
			runs.incrementAndGet();
			c.destroy();
			user = InvokeState.getCurrentUser().getName();
			return pipe;
		}
	}
}
