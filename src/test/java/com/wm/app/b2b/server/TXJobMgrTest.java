package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

/**
 * The inbound guaranteed-delivery job manager, started as the server does once the part is
 * licensed (TXJobMgr.init, as GDQuiesceHandler resumes it), keeps its jobs in ISInternal: after a
 * restart of the manager a finished job answers with its stored result without running its
 * service again, and a job not yet run is still there.
 */
class TXJobMgrTest {

	/** The job's service, and one that starts the job manager as wm.server.tx:init does once licensed. */
	private static final String SOURCE = "package txtest;\n"
			+ "import com.wm.app.b2b.server.TXJobMgr;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class tx {\n"
			+ "  static int runs;\n"
			+ "  public static final void count(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IDataUtil.put(c, \"run\", Integer.toString(++runs));\n"
			+ "    c.destroy();\n"
			+ "  }\n"
			+ "  public static final void open(IData pipeline) throws Exception {\n"
			+ "    TXJobMgr.init();\n"
			+ "  }\n"
			+ "}\n";

	@TempDir
	static Path root;

	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	/**
	 * This counts runs of the in-process txtest:count. The compiled tx class keeps its own counter
	 * in the server's JVM.
	 */
	static int runs;

	@BeforeAll
	static void start() throws Exception {
		SubsystemHome.boot(SubsystemHome.install(root.toFile()));
		AuditLogManager.init();
		com.wm.app.b2b.server.stats.Statistics.init();
		UserManager.init();
		ACLManager.init();
		ThreadManager.init();
		StateManager.init();
		InvokeManager.init();
		// Startup is marked complete before any job runs, so nothing waits for it.
		SubsystemHome.markStarted();
		// The in-process job service that run() reaches through executeJob(tid, "txtest",
		// "count").
		Namespace.current().putNode(new BaseService(new Package("TxTest"), NSName.create("txtest:count"),
				NSServiceType.create("spec", "unknown")) {
			public Values baseInvoke(Values pipe) throws Exception {
				return Values.use(baseInvoke((IData) pipe));
			}

			public IData baseInvoke(IData pipe) {
				IDataCursor c = pipe.getCursor();
				IDataUtil.put(c, "run", Integer.toString(++runs));
				c.destroy();
				return pipe;
			}
		});
		// executeJob needs a current invoke state and user on this thread.
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	}

	@Test
	void jobsSurviveARestart() throws Exception {
		TXJobMgr mgr = TXJobMgr.init();
		String done = mgr.startJob(0);
		String waiting = mgr.startJob(0);
		assertEquals("1", run(mgr, done));
		assertEquals("DONE", mgr.getStatus(done));

		// Shutting down and calling init again acts as a restart: the jobs are read back from
		// ISInternal.
		mgr.shutdown(false);
		mgr = TXJobMgr.init();

		assertEquals("DONE", mgr.getStatus(done));
		// The stored result answers, and runs stays 1, which proves the service did not run again.
		assertEquals("1", run(mgr, done));
		assertEquals(1, runs);
		assertEquals("NEW", mgr.getStatus(waiting));
		// The waiting job runs only now, so the counter reaches 2.
		assertEquals("2", run(mgr, waiting));

		mgr.endJob(done);
		mgr.shutdown(false);
		mgr = TXJobMgr.init();
		// After endJob the job is gone from the store, but the other job's DONE survives.
		assertEquals("UNKNOWN", mgr.getStatus(done));
		assertEquals("DONE", mgr.getStatus(waiting));
		mgr.shutdown(false);
	}

	/**
	 * A client's job through wm.server.tx, invoked over HTTP on a server started from Main: without
	 * a key WmRoot's startup service wm.server.tx:init leaves the manager off and the services
	 * refuse; once the manager runs, as wm.server.tx:init starts it where guaranteed delivery is
	 * licensed, a job runs its service once and a restarted job runs it again.
	 */
	@Test
	void theTxServicesRunAJobOnceAndRestartALostOne() throws Exception {
		SubsystemHome.writePackage(server.home, "TxTest", "txtest.tx", SOURCE, "txtest/tx/count", "txtest/tx/open");
		server.start();
		// init answers 200 even though, without a key, it leaves the manager off.
		assertEquals(200, call("wm.server.tx:init").statusCode());
		HttpResponse<String> off = call("wm.server.tx:start");
		assertEquals(500, off.statusCode(), off.body());
		assertTrue(off.body().contains("not running"), off.body());
		assertEquals(200, call("txtest.tx:open").statusCode());
		// This takes the tid out of the single-line JSON body. If nothing matches, the whole body
		// stays.
		String tid = call("wm.server.tx:start").body().replaceAll(".*\"tid\":\"([^\"]+)\".*", "$1");
		String execute = "wm.server.tx:execute?ifc=txtest.tx&svc=count&tid=" + tid;
		String once = call(execute).body();
		assertTrue(once.contains("\"run\":\"1\""), once);
		// The second execute returns the stored result unchanged: same body, still run 1.
		assertEquals(once, call(execute).body());
		assertEquals(200, call("wm.server.tx:end?tid=" + tid).statusCode());
		// Restart after end makes the job runnable again, so the service runs a second time.
		assertEquals(200, call("wm.server.tx:restart?tid=" + tid).statusCode());
		String again = call(execute).body();
		assertTrue(again.contains("\"run\":\"2\""), again);
	}

	private static HttpResponse<String> call(String svc) throws Exception {
		// The built-in administrator with its default password.
		return SubsystemHome.invoke(server.port, "Administrator:manage", svc, null, null);
	}

	private static String run(TXJobMgr mgr, String tid) throws Exception {
		IData out = mgr.executeJob(tid, "txtest", "count", IDataFactory.create());
		IDataCursor c = out.getCursor();
		try {
			return IDataUtil.getString(c, "run");
		} finally {
			c.destroy();
		}
	}
}
