package com.wm.app.b2b.server.dispatcher.trigger;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.ControlledPublishOnSuccess;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.LocalProducer;
import com.wm.app.b2b.server.dispatcher.exceptions.RejectedMessageException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManagerHelper;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;
import com.wm.util.Name;

/** Local publish to messaging triggers: subscription by document type, filters, the target service. */
class TriggerManagerTest {

	@TempDir
	static Path home;

	static final BlockingQueue<String> got = new ArrayBlockingQueue<>(10);

	@BeforeAll
	static void start() throws Exception {
		MessagingHome.boot(home.toFile());
		DispatchFacade.init();
		DispatchFacade.start();
	}

	static void docType(String name) {
		NSRecord r = new NSRecord(Namespace.current(), name, 0);
		r.setNSName(NSName.create(name));
		r.setEventDescription(new EventDescription(Name.create("msgtest::" + name.replace(':', '_')), null));
		Namespace.current().putNode(r, new Package("MsgTest"));
	}

	static DispatcherMessage doc(String type, String id) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		IDataUtil.put(c, "id", id);
		c.destroy();
		DispatcherMessage m = new DispatcherMessage();
		m.setType(type);
		m.setData(d);
		return m;
	}

	static Trigger trigger;
	static LocalProducer producer;

	@Test
	void localPublishRunsTheSubscribedTriggerService() throws Exception {
		setUpTrigger();
		LocalProducer p = producer;
		p.persist("m1", 1, doc("msgtest.docs:Order", "A-1"));
		assertEquals("A-1", got.poll(10, TimeUnit.SECONDS));
		assertThrows(RejectedMessageException.class, () -> p.persist("m2", 2, doc("msgtest.docs:Order", "skip")),
				"no trigger's filter accepts the document");
	}

	@Test
	void suspendedProcessingHoldsDocumentsUntilResumed() throws Exception {
		setUpTrigger();
		TriggerFacade f = new TriggerFacade(trigger);
		f.setProcessingSuspended(true, false);
		producer.persist("m3", 3, doc("msgtest.docs:Order", "B-1"));
		assertNull(got.poll(1500, TimeUnit.MILLISECONDS), "not processed while suspended");
		f.setProcessingSuspended(false, false);
		assertEquals("B-1", got.poll(10, TimeUnit.SECONDS), "processed once resumed");
	}

	@Test
	void serviceErrorIsRetriedUpToTheTriggerRetryLimit() throws Exception {
		setUpTrigger();
		docType("msgtest.docs:Retry");
		AtomicInteger calls = new AtomicInteger();
		NSName svc = MessagingHome.register("msgtest.svc:flaky", p -> {
			if (calls.incrementAndGet() < 3)
				throw new ISRuntimeException("transient failure " + calls.get());
			got.add("done after " + calls.get());
		});
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		IData settings = IDataFactory.create();
		IDataCursor sc = settings.getCursor();
		IDataUtil.put(sc, "maxRetryAttempts", "2");
		IDataUtil.put(sc, "retryInterval", "10");
		sc.destroy();
		IDataUtil.put(c, "node_nsName", "msgtest.triggers:retry");
		IDataUtil.put(c, "trigger", settings);
		c.destroy();
		Trigger t = Trigger.getInstance(data);
		t.setPackage(new Package("MsgTest"));
		t.setConditions(new ICondition[] { new SimpleCondition("c1", svc,
				List.of(new MessageTypeFilterPair("msgtest.docs:Retry", null, null))) });
		TriggerManager.getDefault().registerTrigger(t);
		producer.persist("r1", 10, doc("msgtest.docs:Retry", "R"));
		assertEquals("done after 3", got.poll(10, TimeUnit.SECONDS), "two retries after the first failure");
	}

	@Test
	void publishOnSuccessReachesLocalTriggersOnlyWhenTheServiceSucceeds() throws Exception {
		setUpTrigger();
		NSName pub = MessagingHome.register("msgtest.svc:publisher", p -> {
			String id = IDataUtil.getString(p.getCursor(), "id");
			try {
				// the message as the publish service makes it: through the outbound dispatcher
				Dispatcher d = (Dispatcher) DispatcherManager.getDispatcherManager(
						DispatcherManagerHelper.CODE_PATH_DEFAULT_NAME).getOutboundDispatcher();
				DispatcherMessage m = d.populateControlData(null, NSName.create("msgtest.docs:Order"),
						(IData) doc("msgtest.docs:Order", id).getData(), null, null, true);
				ControlledPublishOnSuccess.getInstance().addDocument(InvokeState.getCurrentState(), m, true, false, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (id.startsWith("fail"))
				throw new ISRuntimeException("service failed");
		});
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.getCurrentState().setUser(new User("Administrator"));
		IData in = IDataFactory.create();
		IDataUtil.put(in.getCursor(), "id", "fail-1");
		try {
			InvokeManager.getDefault().invoke(pub, in, false);
		} catch (Exception expected) {
		}
		IDataUtil.put(in.getCursor(), "id", "P-1");
		InvokeManager.getDefault().invoke(pub, in, false);
		assertEquals("P-1", got.poll(10, TimeUnit.SECONDS), "published once the top service succeeded");
		assertNull(got.poll(500, TimeUnit.MILLISECONDS), "nothing from the failed service");
	}

	static synchronized void setUpTrigger() throws Exception {
		if (trigger != null)
			return;
		docType("msgtest.docs:Order");
		NSName svc = MessagingHome.register("msgtest.svc:onOrder", p -> {
			IDataCursor c = p.getCursor();
			IData doc = IDataUtil.getIData(c, "msgtest.docs:Order");
			c.destroy();
			got.add(doc == null ? "no document in " + p : IDataUtil.getString(doc.getCursor(), "id"));
		});
		ICondition cond = new SimpleCondition("c1", svc,
				List.of(new MessageTypeFilterPair("msgtest.docs:Order", new Filter("%id% != \"skip\""), null)));
		Trigger t = Trigger.getInstance(new Package("MsgTest"), NSName.create("msgtest.triggers:orders"), new ICondition[] { cond });
		TriggerManager.getDefault().registerTrigger(t);
		assertNull(t.getLastError(), "trigger registered");
		trigger = t;
		// a local publisher wakes the trigger output dispatcher through its manager's arrival latch
		producer = new LocalProducer(DispatcherManager.getDispatcherManager(
				DispatcherManagerHelper.CODE_PATH_DEFAULT_NAME).getMessageArrivalLatch(true));
	}
}
