package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
		File home = SubsystemHome.install(root.toFile());
		SubsystemHome.boot(home);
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
		String once = ScheduleManager.addOneTimeTask("once", "h16.sched:once", "$any", "Administrator", 0, 0, later, in, false, null, false);
		String every = ScheduleManager.addRepeatingTask("every", "h16.sched:every", "$any", "Administrator", 0, 0, 60_000L, false, later, 0, null, false, null, false);
		String complex = ScheduleManager.addComplexTask("complex", "h16.sched:complex", "$any", "Administrator", 0, 0, 1L, 1, 0, 0, 0, false, later, 0, null, false, null, false);

		ScheduledTask t = ScheduleManager.getTask(once);
		assertEquals("h16.sched:once", t.getService());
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

		ScheduleManager.updateOneTimeTask(once, "once more", "h16.sched:other", "$any", "Administrator", 0, 0, later, null, false, null, false);
		assertEquals("h16.sched:other", ScheduleManager.getTask(once).getService());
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
		String id = ScheduleManager.addOneTimeTask("ghost", "h16.sched:ghost", "$any", "Administrator", 0, 0, System.currentTimeMillis(), null, false, null, false);
		ScheduledTask t = ScheduleManager.getTask(id);
		for (int i = 0; i < 100 && t.getState() != 2; i++) {
			Thread.sleep(100);
			t = ScheduleManager.getTask(id);
		}
		assertEquals(2, t.getState());
		assertTrue(t.getLastError().contains("h16.sched:ghost"), t.getLastError());
	}

	/** A due task runs its service, with its inputs, as its user. */
	@Test
	@Order(3)
	void dueTaskRunsItsServiceAsItsUser() throws Exception {
		Recorder svc = new Recorder();
		Namespace.current().putNode(svc);
		IData in = IDataFactory.create();
		IDataUtil.put(in.getCursor(), "greeting", "hello");
		ScheduleManager.addOneTimeTask("run", "h16sched:recorder", "$any", "Administrator", 0, 0, System.currentTimeMillis(), in, false, null, false);
		for (int i = 0; i < 100 && svc.user == null; i++) {
			Thread.sleep(100);
		}
		assertEquals("Administrator", svc.user);
		assertEquals("hello", svc.greeting);
	}

	static class Recorder extends BaseService {
		volatile String user;
		volatile String greeting;

		Recorder() {
			super(new Package("H16Sched"), NSName.create("h16sched:recorder"), NSServiceType.create("spec", "unknown"));
		}

		public Values baseInvoke(Values pipe) throws Exception {
			return Values.use(baseInvoke((IData) pipe));
		}

		public IData baseInvoke(IData pipe) throws Exception {
			IDataCursor c = pipe.getCursor();
			greeting = IDataUtil.getString(c, "greeting");
			c.destroy();
			user = InvokeState.getCurrentUser().getName();
			return pipe;
		}
	}
}
