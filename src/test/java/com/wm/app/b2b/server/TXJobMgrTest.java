package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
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

	@TempDir
	static Path root;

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
		SubsystemHome.markStarted();
		Namespace.current().putNode(new BaseService(new Package("H13Tx"), NSName.create("h13tx:count"),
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
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
	}

	@Test
	void jobsSurviveARestart() throws Exception {
		runs = 0;
		TXJobMgr mgr = TXJobMgr.init();
		String done = mgr.startJob(0);
		String waiting = mgr.startJob(0);
		assertEquals("1", run(mgr, done));
		assertEquals("DONE", mgr.getStatus(done));

		mgr.shutdown(false);
		mgr = TXJobMgr.init();

		assertEquals("DONE", mgr.getStatus(done));
		assertEquals("1", run(mgr, done));
		assertEquals(1, runs);
		assertEquals("NEW", mgr.getStatus(waiting));
		assertEquals("2", run(mgr, waiting));

		mgr.endJob(done);
		mgr.shutdown(false);
		mgr = TXJobMgr.init();
		assertEquals("UNKNOWN", mgr.getStatus(done));
		assertEquals("DONE", mgr.getStatus(waiting));
		mgr.shutdown(false);
	}

	/** A client's job through wm.server.tx, as a client calls it over /wm-message. */
	@Test
	void theTxServicesRunAJobOnceAndRestartALostOne() throws Exception {
		ServiceException off = assertThrows(ServiceException.class, () -> wm.server.tx.start(IDataFactory.create()));
		assertTrue(off.getMessage().contains("not running"), off.getMessage());
		TXJobMgr.init();
		IData p = IDataFactory.create();
		wm.server.tx.start(p);
		int before = runs;
		IData once = execute(p);
		assertEquals(Integer.toString(before + 1), IDataUtil.getString(once.getCursor(), "run"));
		assertEquals(once, execute(p));
		assertEquals(before + 1, runs);
		wm.server.tx.end(p);
		wm.server.tx.restart(p);
		execute(p);
		assertEquals(before + 2, runs);
		TXJobMgr.getInstance().shutdown(false);
	}

	private static IData execute(IData p) throws Exception {
		IDataCursor c = p.getCursor();
		IDataUtil.put(c, "ifc", "h13tx");
		IDataUtil.put(c, "svc", "count");
		wm.server.tx.execute(p);
		IData out = IDataUtil.getIData(c, "output");
		c.destroy();
		return out;
	}

	private static String run(TXJobMgr mgr, String tid) throws Exception {
		IData out = mgr.executeJob(tid, "h13tx", "count", IDataFactory.create());
		IDataCursor c = out.getCursor();
		try {
			return IDataUtil.getString(c, "run");
		} finally {
			c.destroy();
		}
	}
}
