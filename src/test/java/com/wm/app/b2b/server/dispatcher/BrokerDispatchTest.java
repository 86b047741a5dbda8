package com.wm.app.b2b.server.dispatcher;

import static com.wm.app.b2b.server.MessagingHome.data;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.dispatcher.comms.BrokerProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;
import com.wm.util.Name;
import com.wm.util.coder.IDataXMLCoder;

/** Pub/sub with a Broker alias configured in dispatch.cnf (the in-memory Broker stand-in). */
class BrokerDispatchTest {

	@TempDir
	static Path home;

	static final BlockingQueue<String> got = new ArrayBlockingQueue<>(10);

	/** Broker settings as the administrator saves them, then Server.run's order once pub/sub is licensed. */
	@BeforeAll
	static void start() throws Exception {
		MessagingHome.boot(home.toFile());
		// the document history of exactly-once processing, on the embedded database
		MessagingHome.installHistoryPool(home.toFile(), "history");
		JDBCConnectionManager.init();
		// the client group may publish and subscribe to the test's document types
		IData canPubSub = data("q", "bk::bk_docs_Question", "a", "bk::bk_docs_Answer", "p", "bk::bk_docs_Parcel", "o", "bk::bk_docs_Once",
				"k", "bk::bk_docs_Ask", "u", "bk::bk_docs_UMReply", "d", "bk::bk_docs_Deploy");
		Configurator.updateBrokerSettings(data("brokerHost", "localhost:6849", "brokerName", "msgtest",
				"clientGroupName", "IntegrationServer", "CANPUBSUB", canPubSub), "true", "IS_B");
		// config/messaging.cnf: a realm alias beside the Broker, to the realm stand-in
		new IDataXMLCoder().writeToFile(home.resolve("config/messaging.cnf").toFile(), data("Configuration", new IData[] {
				data("aliasName", "UM1", "type", "UM", "enabled", "true", "um_rname", "nsp://localhost:0/msgtest", "CLIENTPREFIX", "IS_BU") }));
		DispatchFacade.init();
		DispatchFacade.start();
		MessagingHome.started();
	}

	static Dispatcher dispatcher() throws Exception {
		return (Dispatcher) DispatcherManager.getDispatcherManager(DispatchFacade.codePath()).getOutboundDispatcher();
	}

	/** A publishable document type and a trigger on it whose service hands the document to the sink. */
	static Trigger trigger(String name, String docType, java.util.function.Consumer<IData> sink) throws Exception {
		docType(docType);
		NSName svc = MessagingHome.register(name + "Svc", p -> sink.accept(IDataUtil.getIData(p.getCursor(), docType)));
		Trigger t = Trigger.getInstance(new Package("MsgTest"), NSName.create(name),
				new ICondition[] { new SimpleCondition("c1", svc, List.of(new MessageTypeFilterPair(docType, null, null))) });
		TriggerManager.getDefault().registerTrigger(t);
		assertNull(t.getLastError(), "trigger registered");
		return t;
	}

	static void docType(String docType) {
		docType(docType, null);
	}

	/** A publishable document type, bound to the given alias or to none. */
	static void docType(String docType, String alias) {
		NSRecord r = new NSRecord(Namespace.current(), docType, 0);
		r.setNSName(NSName.create(docType));
		r.setEventDescription(new EventDescription(Name.create("bk::" + docType.replace(':', '_').replace('.', '_')), alias));
		Namespace.current().putNode(r, new Package("MsgTest"));
	}

	/** Publishes a request {q} of requestType, which a trigger answers with "re " + q as replyType, and waits for the reply. */
	static IData askTriggerAnsweringWith(String triggerName, String requestType, String replyType, String q) throws Exception {
		trigger(triggerName, requestType, r -> {
			try {
				dispatcher().reply(r, NSName.create(replyType), data("answer", "re " + IDataUtil.getString(r.getCursor(), "q")), false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return dispatcher().publishAndWait(NSName.create(requestType), null, data("q", q), null, NSName.create(replyType), 10000, false);
	}

	@Test
	void publishAndWaitGetsTheReplyOfTheSubscribedTriggerService() throws Exception {
		docType("bk.docs:Answer");
		IData reply = askTriggerAnsweringWith("bk.triggers:answer", "bk.docs:Question", "bk.docs:Answer", "Q1");
		assertNotNull(reply, "a reply within the timeout");
		assertEquals("re Q1", IDataUtil.getString(reply.getCursor(), "answer"));
	}

	@Test
	void brokerRequestAnsweredWithAReplyTypeBoundToARealmAliasGetsTheReplyThroughTheBroker() throws Exception {
		docType("bk.docs:UMReply", "UM1");
		IData reply = askTriggerAnsweringWith("bk.triggers:askRealm", "bk.docs:Ask", "bk.docs:UMReply", "Q2");
		assertEquals("re Q2", reply == null ? null : IDataUtil.getString(reply.getCursor(), "answer"));
	}

	@Test
	void exactlyOnceTriggerRejectsADuplicateDocument() throws Exception {
		IData settings = data("node_nsName", "bk.triggers:once", "trigger", data("inDoubtDetection", "true", "dupDetection", "true"));
		Trigger t = Trigger.getInstance(settings);
		t.setPackage(new Package("MsgTest"));
		docType("bk.docs:Once");
		NSName svc = MessagingHome.register("bk.triggers:onceSvc", p -> got.add("once " + IDataUtil.getString(
				IDataUtil.getIData(p.getCursor(), "bk.docs:Once").getCursor(), "id")));
		t.setConditions(new ICondition[] { new SimpleCondition("c1", svc, List.of(new MessageTypeFilterPair("bk.docs:Once", null, null))) });
		TriggerManager.getDefault().registerTrigger(t);
		for (int i = 0; i < 2; i++)
			dispatcher().publish(NSName.create("bk.docs:Once"), null, data("id", "O1", "_env", data("uuid", "same-uuid")), null, false, false);
		assertEquals("once O1", got.poll(30, TimeUnit.SECONDS), "the first (its history table is made on the first use)");
		assertNull(got.poll(2, TimeUnit.SECONDS), "the second document with its uuid is a duplicate");
		dispatcher().publish(NSName.create("bk.docs:Once"), null, data("id", "O2", "_env", data("uuid", "next-uuid")), null, false, false);
		assertEquals("once O2", got.poll(10, TimeUnit.SECONDS), "the documents after the duplicate run");
	}

	@Test
	void hotDeploymentResumesOnlyTheRetrievalItSuspended() throws Exception {
		Trigger t = trigger("bk.triggers:deploy", "bk.docs:Deploy", d -> {
		});
		TriggerFacade f = new TriggerFacade(t);
		t.hotDeploymentStarted();
		assertTrue(f.isRetrievalSuspendedTemp(), "suspended for the deployment");
		t.hotDeploymentEnded();
		assertFalse(f.isRetrievalSuspendedTemp(), "resumed when it ends");
		f.setRetrievalSuspended(true, false);
		t.hotDeploymentStarted();
		t.hotDeploymentEnded();
		assertTrue(f.isRetrievalSuspendedTemp(), "the user's suspension stays after a deployment");
		t.hotDeploymentStarted();
		t.hotDeploymentCancelled();
		assertTrue(f.isRetrievalSuspendedTemp(), "and after a cancelled one");
	}

	@Test
	void anIdlePollIsATimeoutNotAnError() throws Exception {
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
		assertThrows(TimeoutException.class,
				() -> btf.getRequestReplyTransport().getEvents(1, -1, 50));
	}

	@Test
	void documentsAConsumerStoredAreAcknowledgedToTheBroker() throws Exception {
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
		docType("bk.docs:Parcel");
		String client = btf.resolveTriggerName(NSName.create("bk.triggers:stored"));
		((ControlledBrokerTransport) btf.createTransport(client, data())).changeState();
		DispatchFacade.deliver(NSName.create("bk.docs:Parcel"), data("id", "S1", "_env", data("uuid", "stored-uuid")), client);
		assertEquals(1, new Consumer(btf, "bk.triggers:stored", 5).doWork());
		// a new session of the client gets again what the last one did not acknowledge
		ControlledBrokerTransport again = (ControlledBrokerTransport) btf.createTransport(client, data());
		again.changeState();
		assertThrows(TimeoutException.class, () -> again.getEvents(5, -1, 500));
	}

	@Test
	void aConsumerThatReadsAFullBatchRunsAgainAtOnceAndOneThatReadsNothingWaitsLong() throws Exception {
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
		Trigger t = trigger("bk.triggers:paced", "bk.docs:Paced", d -> {
		});
		btf.createTransport(btf.resolveTriggerName(t.getNSName()), data());
		List<Boolean> workNow = new ArrayList<>();
		TriggerInputControl tic = new TriggerInputControl(t, 5, 1, DispatcherManager.getDispatcherManager(DispatchFacade.codePath())) {
			public int getNumberOfEventsToRead() {
				return 5;
			}

			public void schedule(boolean hasWorkNow) {
				workNow.add(hasWorkNow);
			}
		};
		for (int read : new int[] { 5, 0 }) {
			DefaultConsumer c = new DefaultConsumer(btf, "bk.triggers:paced", null, null, tic) {
				public int doWork() {
					return read;
				}
			};
			c.run();
			assertEquals(read == 5 ? c._smallReadInterval : c._bigReadInterval, c._timeBetweenGetEvents, read + " read");
		}
		assertEquals(List.of(true, false), workNow, "a full batch is rescheduled with work now, an empty one is not");
	}

	@Test
	void readingARealmsAdapterFileLeavesItWritable() throws Exception {
		Path adapters = home.resolve(UMDetector.UM_ADAPTERS_FILE);
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(adapters))) {
			out.writeInt(0);
		}
		assertEquals(List.of(), UMDetector.getInstance().getAllInterfaces(adapters.toFile()));
		assertTrue(Files.getPosixFilePermissions(adapters).contains(PosixFilePermission.OWNER_WRITE), "the messaging server can still save it");
	}

	@Test
	void cloningAMessageWhoseDataCannotBeDecodedFails() {
		DispatcherMessage dm = new DispatcherMessage(data(), "bk.docs:Question", data("q", "Q1"), "NoSuchCoder");
		assertThrows(IOException.class, () -> DispatcherMessage.deepClone(dm));
	}

	@Test
	void protocolInfoWithoutAMessageHasNoProperties() {
		BrokerProtocolInfoImpl info = new BrokerProtocolInfoImpl((DispatcherMessage) null);
		assertNull(info.getProtocolProperty("reid"));
		assertNull(info.getProtocolPropertyList());
	}

	@Test
	void aChangedHighMarkOfTheDispatcherStoreTakesEffect() throws Exception {
		DefaultInputControl control = new DefaultInputControl(null, null);
		int was = control.getMax();
		control.setMax(was + 10);
		try {
			assertEquals(was + 10, control.getMax());
		} finally {
			control.setMax(was);
		}
	}

	@Test
	void deliverReachesTheNamedClientsTrigger() throws Exception {
		trigger("bk.triggers:delivered", "bk.docs:Parcel", p -> got.add(IDataUtil.getString(p.getCursor(), "id")));
		String client = ((BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE))
				.resolveTriggerName(NSName.create("bk.triggers:delivered"));
		DispatchFacade.deliver(NSName.create("bk.docs:Parcel"), data("id", "P1"), client);
		assertEquals("P1", got.poll(10, TimeUnit.SECONDS));
	}
}
