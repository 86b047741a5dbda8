package com.wm.app.b2b.server.dispatcher.trigger;

import static com.wm.app.b2b.server.MessagingHome.data;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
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
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.Dispatcher;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.LocalProducer;
import com.wm.app.b2b.server.dispatcher.exceptions.RejectedMessageException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManagerHelper;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.dispatcher.um.producer.Producer;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessageCoder;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RequestReplyHandler;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;
import com.wm.util.Name;
import com.wm.util.coder.IDataXMLCoder;

/** Local publish to messaging triggers: subscription by document type, filters, the target service. */
class TriggerManagerTest {

	@TempDir
	static Path home;

	/**
	 * Shared by the tests that use the orders trigger and the retry service. add throws once ten
	 * items are left unread.
	 */
	static final BlockingQueue<String> got = new ArrayBlockingQueue<>(10);

	/**
	 * Without this property the PostgreSQL pools are not installed and their test is skipped.
	 */
	static final String PG_URL = System.getProperty("test.postgresql.url");

	/**
	 * Filled only by the service of the package trigger.
	 */
	static final BlockingQueue<String> pkgGot = new ArrayBlockingQueue<>(10);

	/** Server.run's order once pub/sub is licensed, with a package holding a document type and a trigger. */
	@BeforeAll
	static void start() throws Exception {
		MessagingHome.boot(home.toFile());
		// config/messaging.cnf: an alias to the realm stand-in, with its client side queue and request/reply
		IData um = IDataFactory.create();
		IDataCursor uc = um.getCursor();
		for (String[] kv : new String[][] { { "aliasName", "UM1" }, { "type", "UM" }, { "enabled", "true" },
				{ "um_rname", "nsp://localhost:0/msgtest" }, { "CLIENTPREFIX", "IS_T" }, { "useCSQ", "true" },
				{ "enableRequestReply", "true" } })
			IDataUtil.put(uc, kv[0], kv[1]);
		IData cnf = IDataFactory.create();
		IDataUtil.put(cnf.getCursor(), "Configuration", new IData[] { um });
		new IDataXMLCoder().writeToFile(home.resolve("config/messaging.cnf").toFile(), cnf);
		Package pkg = new Package("MsgPkg");
		Files.createDirectories(home.resolve("packages/MsgPkg/ns"));
		Files.writeString(home.resolve("packages/MsgPkg/manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\">\n  <value name=\"enabled\">yes</value>\n</Values>\n");
		// document types: one published locally, one through the realm alias
		for (String[] d : new String[][] { { "Item", null }, { "Event", "UM1" } }) {
			NSRecord r = new NSRecord(Namespace.current(), "msgpkg.docs:" + d[0], 0);
			r.setNSName(NSName.create("msgpkg.docs:" + d[0]));
			r.setEventDescription(new EventDescription(Name.create("msgpkg::" + d[0]), d[1]));
			IData rec = IDataFactory.create();
			IDataUtil.put(rec.getCursor(), "node_type", "record");
			IDataUtil.put(rec.getCursor(), "record", r.getAsData());
			// Kept in the package's store, so PackageManager.init loads these types with the
			// package.
			pkg.getStore().updateDescription(r.getNSName(), rec);
		}
		NSName svc = MessagingHome.register("msgpkg.svc:onItem", p -> pkgGot.add(String.valueOf(
				IDataUtil.getString(IDataUtil.getIData(p.getCursor(), "msgpkg.docs:Item").getCursor(), "id"))));
		Files.createDirectories(home.resolve("packages/MsgPkg/ns/msgpkg/triggers/items"));
		// The filter drops documents whose id is "skip".
		Files.writeString(home.resolve("packages/MsgPkg/ns/msgpkg/triggers/items/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Values version=\"2.0\">\n  <value name=\"node_type\">webMethods/trigger</value>\n"
				+ "  <value name=\"node_nsName\">msgpkg.triggers:items</value>\n"
				+ "  <record name=\"trigger\" javaclass=\"com.wm.data.BasicData\">\n"
				+ "    <value name=\"deliveryEnabled\">true</value>\n    <value name=\"executeEnabled\">true</value>\n"
				+ "    <array name=\"conditions\" type=\"record\" depth=\"1\" javaclass=\"[Lcom.wm.data.IData;\">\n"
				+ "      <record javaclass=\"com.wm.data.BasicData\">\n        <value name=\"name\">c1</value>\n"
				+ "        <value name=\"serviceName\">" + svc + "</value>\n"
				+ "        <array name=\"messageTypeFilterPairs\" type=\"record\" depth=\"1\" javaclass=\"[Lcom.wm.data.IData;\">\n"
				+ "          <record javaclass=\"com.wm.data.BasicData\">\n"
				+ "            <value name=\"messageType\">msgpkg.docs:Item</value>\n"
				+ "            <value name=\"filter\">%id% != \"skip\"</value>\n"
				+ "          </record>\n        </array>\n      </record>\n    </array>\n  </record>\n</Values>\n");

		// WmRoot's trigger services, as the home template ships them
		Path root = home.resolve("packages/WmRoot");
		Files.createDirectories(root.resolve("ns/wm/server/triggers/suspendTrigger"));
		// Relative to the working directory, like home/config in the other tests.
		Files.copy(Path.of("home/packages/WmRoot/ns/wm/server/triggers/suspendTrigger/node.ndf"), root.resolve("ns/wm/server/triggers/suspendTrigger/node.ndf"));
		Files.copy(Path.of("home/packages/WmRoot/manifest.v3"), root.resolve("manifest.v3"));

		// the document history of exactly-once processing, on the embedded database
		Path driver = MessagingHome.installHistoryPool(home.toFile(), "localhistory");
		// with a PostgreSQL database given (test.postgresql.url, its driver on the class path), two
		// functional aliases on it, as one server's history before and after a restart
		if (PG_URL != null) {
			// Placed beside the embedded driver alias, where the JDBC aliases are read from.
			Files.writeString(driver.resolveSibling("PostgreSQL Driver.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<Values version=\"2.0\">\n  <value name=\"alias\">PostgreSQL Driver</value>\n"
					+ "  <value name=\"jdbcDriver\">org.postgresql.Driver</value>\n</Values>\n");
			for (String run : new String[] { "Before", "After" })
				SubsystemHome.installJdbcPool(home.toFile(), "PostgreSQL Driver", "PG " + run, PG_URL, "PGHistory" + run);
		}
		JDBCConnectionManager.init();

		DispatchFacade.init();
		// The package and its trigger load between dispatcher init and start, as in Server.run.
		PackageManager.init();
		DispatchFacade.start();
		MessagingHome.started();
	}

	@Test
	void triggerOfALoadedPackageRunsForALocallyPublishedDocument() throws Exception {
		assertNotNull(TriggerManager.getDefault().getTrigger("msgpkg.triggers:items"), "registered from its package");
		Dispatcher d = dispatcher();
		IData skip = (IData) doc("msgpkg.docs:Item", "skip").getData();
		// The filter's rejection reaches the publisher as a CommException.
		assertThrows(CommException.class, () -> d.publish(NSName.create("msgpkg.docs:Item"), null, skip, null, false, false),
				"the trigger's filter rejects it");
		IData item = (IData) doc("msgpkg.docs:Item", "I-1").getData();
		d.publish(NSName.create("msgpkg.docs:Item"), null, item, null, false, false);
		assertEquals("I-1", pkgGot.poll(10, TimeUnit.SECONDS));
		// Within 300 ms no second delivery of the same document.
		assertNull(pkgGot.poll(300, TimeUnit.MILLISECONDS), "once");
	}

	/** The outbound dispatcher of the default code path. */
	static Dispatcher dispatcher() throws CommException {
		return (Dispatcher) DispatcherManager.getDispatcherManager(DispatcherManagerHelper.CODE_PATH_DEFAULT_NAME).getOutboundDispatcher();
	}

	/** Registers the trigger of the name and settings given, in MsgTest, whose one condition runs svc for the document type. */
	static Trigger registerTrigger(String name, IData settings, NSName svc, String docType) throws Exception {
		// The settings sit under trigger, as in a node.ndf.
		Trigger t = Trigger.getInstance(data("node_nsName", name, "trigger", settings));
		t.setPackage(new Package("MsgTest"));
		t.setConditions(new ICondition[] { new SimpleCondition("c1", svc, List.of(new MessageTypeFilterPair(docType, null, null))) });
		TriggerManager.getDefault().registerTrigger(t);
		return t;
	}

	static void docType(String name) throws Exception {
		docType(name, null);
	}

	/** A publishable document type, bound to the given realm alias (its channel made there) or to none. */
	static void docType(String name, String alias) throws Exception {
		NSRecord r = new NSRecord(Namespace.current(), name, 0);
		r.setNSName(NSName.create(name));
		// Only ':' is replaced: msgtest.docs:RealmAsk gives msgtest::msgtest.docs_RealmAsk, the
		// channel looked up further down.
		r.setEventDescription(new EventDescription(Name.create("msgtest::" + name.replace(':', '_')), alias));
		Namespace.current().putNode(r, new Package("MsgTest"));
		if (alias != null)
			DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias(alias).createChannel(r.getEventDescription());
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

	/**
	 * Set once by setUpTrigger and shared by the tests that call it.
	 */
	static Trigger trigger;
	static LocalProducer producer;

	@Test
	void realmAliasStartsWithItsQueueAndChannelsTakesItsDocumentTypesAndAnUnknownAliasIsNamed() throws Exception {
		UMConnectionAlias um = DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias("UM1");
		assertNotNull(um.getOutboundCSQ(), "client side queue made when the alias loaded");
		assertTrue(um.isConnected(), "started, with its request/reply channel");
		BlockingQueue<Object> events = new ArrayBlockingQueue<>(2);
		// msgpkg::Event is the name given to the Event type in start.
		um.lookupChannel("msgpkg::Event").addSubscriber(events::add, null, null, true);
		Dispatcher d = dispatcher();
		d.publish(NSName.create("msgpkg.docs:Event"), null, (IData) doc("msgpkg.docs:Event", "E-1").getData(), null, false, false);
		assertNotNull(events.poll(5, TimeUnit.SECONDS), "its document type is published on the alias's channel");
		MessagingSubsystemException e = assertThrows(MessagingSubsystemException.class, () -> new Producer("NoSuchAlias"));
		// An unknown alias is reported with code 9017 in the message.
		assertTrue(e.getMessage().contains("9017"), e.getMessage());
	}

	@Test
	void andJoinTriggerRunsOnceBothDocumentsHaveCome() throws Exception {
		docType("msgtest.docs:Left");
		docType("msgtest.docs:Right");
		BlockingQueue<String> joined = new ArrayBlockingQueue<>(5);
		NSName svc = MessagingHome.register("msgtest.svc:onBoth", p -> {
			IDataCursor c = p.getCursor();
			IData l = IDataUtil.getIData(c, "msgtest.docs:Left"), r = IDataUtil.getIData(c, "msgtest.docs:Right");
			joined.add((l == null ? "-" : IDataUtil.getString(l.getCursor(), "id")) + "+" + (r == null ? "-" : IDataUtil.getString(r.getCursor(), "id")));
		});
		Trigger t = Trigger.getInstance(new Package("MsgTest"), NSName.create("msgtest.triggers:join"), new ICondition[] {
				new JoinCondition("j1", svc, List.of(new MessageTypeFilterPair("msgtest.docs:Left", null, null),
						new MessageTypeFilterPair("msgtest.docs:Right", null, null)), JoinCondition.JOIN_AND) });
		TriggerManager.getDefault().registerTrigger(t);
		assertNull(t.getLastError(), "join trigger registered");
		Dispatcher d = dispatcher();
		IData activation = IDataFactory.create();
		IDataUtil.put(activation.getCursor(), "activation", "act-1");
		for (String[] lr : new String[][] { { "Left", "L1" }, { "Right", "R1" } }) {
			// the documents of one join share the activation of their envelopes
			IData doc = (IData) doc("msgtest.docs:" + lr[0], lr[1]).getData();
			// Each document gets its own copy of the envelope, with the same activation.
			IDataUtil.put(doc.getCursor(), "_env", IDataUtil.deepClone(activation));
			d.publish(NSName.create("msgtest.docs:" + lr[0]), null, doc, null, false, false);
			if (lr[0].equals("Left"))
				assertNull(joined.poll(1000, TimeUnit.MILLISECONDS), "waits for the other document");
		}
		assertEquals("L1+R1", joined.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void localPublishAndWaitGetsTheTriggerServicesReplyOrTimesOut() throws Exception {
		docType("msgtest.docs:Ask");
		docType("msgtest.docs:Told");
		Dispatcher d = dispatcher();
		NSName svc = MessagingHome.register("msgtest.svc:onAsk", p -> {
			IData q = IDataUtil.getIData(p.getCursor(), "msgtest.docs:Ask");
			String id = IDataUtil.getString(q.getCursor(), "id");
			try {
				if (!id.equals("silent"))
					d.reply(q, NSName.create("msgtest.docs:Told"), (IData) doc("msgtest.docs:Told", "re " + id).getData(), false);
			} catch (CommException e) {
				throw new RuntimeException(e);
			}
		});
		TriggerManager.getDefault().registerTrigger(Trigger.getInstance(new Package("MsgTest"), NSName.create("msgtest.triggers:ask"),
				new ICondition[] { new SimpleCondition("c1", svc, List.of(new MessageTypeFilterPair("msgtest.docs:Ask", null, null))) }));
		// the first request after the start waits while a second first request readies the dispatcher
		String tag = d.publishReq(NSName.create("msgtest.docs:Ask"), null, (IData) doc("msgtest.docs:Ask", "A0").getData(), null,
				NSName.create("msgtest.docs:Told"), 10000, false);
		d.init();
		IData first = d.waitForReply(tag);
		assertEquals("re A0", first == null ? null : IDataUtil.getString(first.getCursor(), "id"), "its reply is not lost");
		IData reply = d.publishAndWait(NSName.create("msgtest.docs:Ask"), null, (IData) doc("msgtest.docs:Ask", "A1").getData(), null,
				NSName.create("msgtest.docs:Told"), 10000, false);
		assertEquals("re A1", reply == null ? null : IDataUtil.getString(reply.getCursor(), "id"));
		// A 500 ms wait with no reply returns null, not an exception.
		assertNull(d.publishAndWait(NSName.create("msgtest.docs:Ask"), null, (IData) doc("msgtest.docs:Ask", "silent").getData(), null,
				NSName.create("msgtest.docs:Told"), 500, false), "no reply: the wait times out");
	}

	@Test
	void publishAndWaitOfARealmBoundDocumentTypeGetsTheReplyOfItsSubscriber() throws Exception {
		UMConnectionAlias um = DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias("UM1");
		for (String type : new String[] { "msgtest.docs:RealmAsk", "msgtest.docs:RealmTold" })
			docType(type, "UM1");
		Dispatcher d = dispatcher();
		// the subscriber on the realm replies to each request as a trigger service does
		um.lookupChannel("msgtest::msgtest.docs_RealmAsk").addSubscriber(event -> {
			try {
				IData q = (IData) MessageCoder.createMessageCoder().decode(event, "msgtest.docs:RealmAsk").getData();
				d.reply(q, NSName.create("msgtest.docs:RealmTold"), data("id", "re " + IDataUtil.getString(q.getCursor(), "id")), false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, null, null, true);
		IData reply = d.publishAndWait(NSName.create("msgtest.docs:RealmAsk"), null, data("id", "R1"), null,
				NSName.create("msgtest.docs:RealmTold"), 10000, false);
		assertEquals("re R1", reply == null ? null : IDataUtil.getString(reply.getCursor(), "id"));
	}

	@Test
	void aRequestWaitingWithoutLimitEndsWhenTheReplyListenerStops() throws Exception {
		RequestReplyHandler h = DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias("UM1").getRequestReplyHandler();
		// Timeout 0: the exchange waits without limit.
		RequestReplyHandler.RequestReplyExchange ex = h.createRequestReplyExchange("stopped-tag", 0);
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			h.stopListener();
		}).start();
		try {
			// The preemptive 10 s bound fails the test instead of hanging if getReply never
			// returns.
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), ex::getReply), "no reply once the listener stopped");
		} finally {
			// Restarted in finally, since the alias is shared with the other tests.
			h.startListener();
		}
	}

	@Test
	void realmRequestAnsweredByItsTriggerWithAReplyTypeBoundToNoAliasGetsTheReply() throws Exception {
		docType("msgtest.docs:UMRequest", "UM1");
		docType("msgtest.docs:Reply");
		Dispatcher d = dispatcher();
		NSName svc = MessagingHome.register("msgtest.svc:onUMRequest", p -> {
			IData q = IDataUtil.getIData(p.getCursor(), "msgtest.docs:UMRequest");
			try {
				d.reply(q, NSName.create("msgtest.docs:Reply"), data("id", "re " + IDataUtil.getString(q.getCursor(), "id")), false);
			} catch (CommException e) {
				throw new RuntimeException(e);
			}
		});
		Trigger t = registerTrigger("msgtest.triggers:umRequest", IDataFactory.create(), svc, "msgtest.docs:UMRequest");
		// Waits up to 10 s for the trigger's realm consumer. A request published earlier would
		// find no subscriber.
		for (int i = 0; i < 100 && !t.isUMConsumerStarted(); i++)
			Thread.sleep(100);
		IData reply = d.publishAndWait(NSName.create("msgtest.docs:UMRequest"), null, data("id", "U1"), null,
				NSName.create("msgtest.docs:Reply"), 10000, false);
		assertEquals("re U1", reply == null ? null : IDataUtil.getString(reply.getCursor(), "id"));
	}

	@Test
	void serialTriggerThatSuspendsOnErrorIsSuspendedByTheTriggerService() throws Exception {
		setUpTrigger();
		docType("msgtest.docs:Fail");
		NSName svc = MessagingHome.register("msgtest.svc:fails", p -> {
			throw new IllegalStateException("the service fails");
		});
		Trigger t = registerTrigger("msgtest.triggers:fails", data("serialSuspendOnError", "true"), svc, "msgtest.docs:Fail");
		producer.persist("f1", 20, doc("msgtest.docs:Fail", "F"));
		TriggerFacade f = new TriggerFacade(t);
		// Polls up to 100 × 100 ms for the suspension.
		for (int i = 0; i < 100 && !f.isProcessingSuspendedTemp(); i++)
			Thread.sleep(100);
		assertTrue(f.isProcessingSuspendedTemp(), "suspended through wm.server.triggers:suspendTrigger");
	}

	@Test
	void suspendTriggerGivenOneNameSuspendsThatTrigger() throws Exception {
		setUpTrigger();
		TriggerFacade f = new TriggerFacade(trigger);
		// Service.doInvoke runs with the current thread's invoke state, which needs a user.
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.getCurrentState().setUser(new User("Administrator"));
		try {
			// triggerNameList is given as one string, not as a list.
			Service.doInvoke("wm.server.triggers", "suspendTrigger", data("triggerNameList", "msgtest.triggers:orders",
					"retrievalSuspend", "false"));
			assertTrue(f.isProcessingSuspendedTemp(), "one name is a list of one");
		} finally {
			// Resumed in finally because the orders trigger is shared with other tests.
			f.setProcessingSuspended(false, false);
		}
	}

	@Test
	void exactlyOnceTriggerRejectsADocumentWithThePublishersUuidOnceSeen() throws Exception {
		docType("msgtest.docs:Once");
		BlockingQueue<String> once = new ArrayBlockingQueue<>(5);
		NSName svc = MessagingHome.register("msgtest.svc:onOnce", p -> once.add(IDataUtil.getString(
				IDataUtil.getIData(p.getCursor(), "msgtest.docs:Once").getCursor(), "id")));
		registerTrigger("msgtest.triggers:once", data("inDoubtDetection", "true", "dupDetection", "true"), svc, "msgtest.docs:Once");
		Dispatcher d = dispatcher();
		d.publish(NSName.create("msgtest.docs:Once"), null, data("id", "O1", "_env", data("uuid", "local-uuid")), null, false, false);
		assertEquals("O1", once.poll(30, TimeUnit.SECONDS), "the first (its history table is made on the first use)");
		// The duplicate may also be rejected at publish; either way it must not run.
		try {
			d.publish(NSName.create("msgtest.docs:Once"), null, data("id", "O2", "_env", data("uuid", "local-uuid")), null, false, false);
		} catch (RejectedMessageException e) {
			// the trigger's store, too, knows the message id
		}
		assertNull(once.poll(2, TimeUnit.SECONDS), "the second document with its uuid is a duplicate");
	}

	@Test
	void exactlyOnceHistoryOnPostgreSQLIsFoundAfterARestart() throws Exception {
		assumeTrue(PG_URL != null, "no PostgreSQL given in test.postgresql.url");
		Connection c = JDBCConnectionManager.getConnection("PGHistoryBefore");
		try (Statement st = c.createStatement()) {
			// Dropped so the first getInstance below creates the table afresh.
			st.executeUpdate("DROP TABLE IF EXISTS WM_TRIGGER_MSG_HISTORY");
			// Committed when auto-commit is off, so the other pool's connections do not see an
			// uncommitted drop.
			if (!c.getAutoCommit())
				c.commit();
		} finally {
			JDBCConnectionManager.releaseConnection("PGHistoryBefore", c);
		}
		// An expiry 60 s ahead, passed as epoch milliseconds in a string.
		long expires = System.currentTimeMillis() + 60000;
		MessageHistoryJDBCHandler.getInstance("PGHistoryBefore").insertUUID("msgtest.triggers:once", "pg-1", "C", String.valueOf(expires));
		// after the restart the table exists: the history is found and new documents are recorded
		MessageHistoryJDBCHandler after = MessageHistoryJDBCHandler.getInstance("PGHistoryAfter");
		after.insertUUID("msgtest.triggers:once", "pg-2", "P", String.valueOf(expires));
		// A record written through PGHistoryBefore is found through PGHistoryAfter.
		assertEquals(1, after.getUUID("msgtest.triggers:once", "pg-1").size(), "the document of before the restart");
		assertEquals(1, after.getUUID("msgtest.triggers:once", "pg-2").size());
	}

	@Test
	void suspendedProcessingHoldsDocumentsUntilResumed() throws Exception {
		setUpTrigger();
		TriggerFacade f = new TriggerFacade(trigger);
		// Suspended before the document is stored, so nothing runs until the resume.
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
			// Calls 1 and 2 fail and call 3 succeeds: one attempt plus maxRetryAttempts 2 makes 3
			// calls.
			if (calls.incrementAndGet() < 3)
				throw new ISRuntimeException("transient failure " + calls.get());
			got.add("done after " + calls.get());
		});
		registerTrigger("msgtest.triggers:retry", data("maxRetryAttempts", "2", "retryInterval", "10"), svc, "msgtest.docs:Retry");
		producer.persist("r1", 10, doc("msgtest.docs:Retry", "R"));
		assertEquals("done after 3", got.poll(10, TimeUnit.SECONDS), "two retries after the first failure");
	}

	@Test
	void publishOnSuccessReachesLocalTriggersOnlyWhenTheServiceSucceeds() throws Exception {
		setUpTrigger();
		NSName pub = MessagingHome.register("msgtest.svc:publisher", p -> {
			String id = IDataUtil.getString(p.getCursor(), "id");
			try {
				Dispatcher d = dispatcher();
				// The last argument true holds the document until the invoking service ends, and
				// it is dropped if that service fails.
				d.publish(NSName.create("msgtest.docs:Order"), null, (IData) doc("msgtest.docs:Order", id).getData(), null, false, true);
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
			// The failure is expected; only its absence of a published document is checked below.
			InvokeManager.getDefault().invoke(pub, in, false);
		} catch (Exception expected) {
		}
		IDataUtil.put(in.getCursor(), "id", "P-1");
		InvokeManager.getDefault().invoke(pub, in, false);
		assertEquals("P-1", got.poll(10, TimeUnit.SECONDS), "published once the top service succeeded");
		assertNull(got.poll(500, TimeUnit.MILLISECONDS), "nothing from the failed service");
	}

	/**
	 * synchronized and guarded by trigger, so the orders trigger and producer are made once for
	 * all tests.
	 */
	static synchronized void setUpTrigger() throws Exception {
		if (trigger != null)
			return;
		docType("msgtest.docs:Order");
		NSName svc = MessagingHome.register("msgtest.svc:onOrder", p -> {
			IDataCursor c = p.getCursor();
			IData doc = IDataUtil.getIData(c, "msgtest.docs:Order");
			c.destroy();
			// A missing document puts a readable marker in the queue instead of failing the
			// service.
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
