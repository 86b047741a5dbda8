package com.wm.app.b2b.server.jms;

import static com.wm.app.b2b.server.MessagingHome.data;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.wm.app.b2b.broker.sync.SyncManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

/** JMS connection aliases through a JNDI provider alias, and sending through an alias. */
class JMSConnectionAliasTest {

	static final String REALM = "nsp://localhost:0/jmsaliastest";

	/** JNDI provider of the test: the connection factory "cf" and any queue by its name. */
	public static class Ctx implements InitialContextFactory {
		/**
		 * A dynamic proxy stands in for the whole Context. Methods not listed return null.
		 */
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Ctx.class.getClassLoader(), new Class<?>[] { Context.class },
					(p, m, a) -> {
						switch (m.getName()) {
						case "lookup":
							String n = a[0].toString();
							// "cf" is the connection factory; any other name is taken as a queue
							// of that name.
							return n.equals("cf") ? new ConnectionFactoryImpl(REALM) : new QueueImpl(n);
						case "getEnvironment":
							// Returns a copy, so callers cannot change the environment this
							// context was made with.
							return new Hashtable<>(env);
						case "toString":
							return "test JNDI context";
						case "hashCode":
							// Proxy identity, so a context equals only itself and hashes to match.
							return System.identityHashCode(p);
						case "equals":
							return p == a[0];
						default:
							return null;
						}
					});
		}
	}

	@TempDir
	static Path home;

	static RuntimeConfiguration rt;

	@BeforeAll
	static void start() throws Exception {
		MessagingHome.boot(home.toFile());
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, Ctx.class.getName());
		env.setProperty(Context.PROVIDER_URL, REALM);
		// Registered before any alias names "TestJNDI" in jndi_jndiAliasName.
		JNDIConfigurationManager.getInstance().setJNDIConfiguration("TestJNDI", env, "test provider");
		nSession admin = nSessionFactory.create(new nSessionAttributes(REALM));
		admin.init();
		// The queues are created on the realm before the subsystem starts. Each test sends to its
		// own queue, so messages from one test do not reach another.
		admin.createQueue(new nChannelAttributes("orders"), null);
		admin.createQueue(new nChannelAttributes("requests"), null);
		admin.createQueue(new nChannelAttributes("events"), null);
		admin.createQueue(new nChannelAttributes("events2"), null);
		admin.createQueue(new nChannelAttributes("later"), null);
		admin.createQueue(new nChannelAttributes("work"), null);
		admin.createQueue(new nChannelAttributes("batch"), null);
		admin.createQueue(new nChannelAttributes("txq"), null);
		admin.close();
		JMSSubsystem.getInstance().startUp();
		rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
		rt.createConnectionAlias(0, data("aliasName", "A1", "clientID", "c1", "enabled", "true",
				"jndi_jndiAliasName", "TestJNDI", "jndi_connectionFactoryLookupName", "cf"));
		rt.startConnectionAlias(rt.getConnectionAlias("A1"));
		MessagingHome.started();
	}

	@Test
	void aliasThroughJndiSendsToQueue() throws Exception {
		assertTrue(rt.getConnectionAlias("A1").isConnected());

		Connection con = new ConnectionFactoryImpl(REALM).createConnection();
		try {
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(new QueueImpl("orders"));
			// The consumer exists and the connection is started before the send, so the message is
			// waiting for receive.
			con.start();
			ProducerFacade.send("A1", "orders", 1, null, null, data("string", "hello"), false);
			Message m = consumer.receive(5000);
			assertTrue(m instanceof TextMessage, "received " + m);
			assertEquals("hello", ((TextMessage) m).getText());
		} finally {
			con.close();
		}

		// The alias gives a lookup name but no jndi_jndiAliasName, so it is refused.
		assertThrows(JMSSubsystemException.class,
				() -> rt.createConnectionAlias(0, data("aliasName", "A2", "clientID", "c2",
						"jndi_connectionFactoryLookupName", "cf")), "an alias needs its JNDI provider alias");
	}

	@Test
	void requestReplyThroughTemporaryQueue() throws Exception {
		Connection con = new ConnectionFactoryImpl(REALM).createConnection();
		try {
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// No fixed destination: each reply goes to the reply-to of its request.
			MessageProducer replies = s.createProducer(null);
			s.createConsumer(new QueueImpl("requests")).setMessageListener(req -> {
				try {
					TextMessage reply = s.createTextMessage("re: " + ((TextMessage) req).getText());
					String uuid = req.getStringProperty("uuid");
					// Correlates by the "uuid" property when the request has one, else by the
					// message ID. The requester can then match the reply either way.
					reply.setJMSCorrelationID(uuid != null ? uuid : req.getJMSMessageID());
					replies.send(req.getJMSReplyTo(), reply);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			con.start();
			// Waits up to 5000 ms for the reply.
			IData out = ProducerFacade.sendAndWait("A1", "requests", 1, null, 0, 5000, null, null, data("string", "ping"), false);
			IData reply = IDataUtil.getIData(out.getCursor(), "JMSReplyMessage");
			assertNotNull(reply, "a reply arrived");
			IData body = IDataUtil.getIData(reply.getCursor(), "body");
			assertEquals("re: ping", IDataUtil.getString(body.getCursor(), "string"));
		} finally {
			con.close();
		}
	}

	/** A reply that arrives before the requester starts waiting is still handed to it. */
	@Test
	void replyArrivingBeforeTheWaitIsKept() throws Exception {
		ConnectionAlias a1 = rt.getConnectionAlias("A1");
		RequestReplyHandler h = new RequestReplyHandler(a1);
		// The exchange is created for correlation ID "early" before any reply exists.
		RequestReplyHandler.RequestReplyExchange exchange = h.createRequestReplyExchange("early", 1000);
		Connection con = new ConnectionFactoryImpl(REALM).createConnection();
		try {
			TextMessage reply = con.createSession(false, Session.AUTO_ACKNOWLEDGE).createTextMessage("re: early");
			reply.setJMSCorrelationID("early");
			// The reply is handed to the listener before waitForReply is called. It must be kept
			// and returned, not dropped.
			h.new RequestReplyListener(a1).onMessage(reply);
			assertSame(reply, exchange.waitForReply());
		} finally {
			con.close();
		}
	}

	@Test
	void jmsTriggerRunsItsServiceForEachMessage() throws Exception {
		BlockingQueue<String> got = new ArrayBlockingQueue<>(5);
		NSName svc = MessagingHome.register("msgtest.jms:onEvent", p -> {
			IData msg = IDataUtil.getIData(p.getCursor(), "JMSMessage");
			IData body = msg == null ? null : IDataUtil.getIData(msg.getCursor(), "body");
			// When the pipeline holds no message, the pipeline itself is recorded, so a failed
			// assertion shows what arrived.
			got.add(body == null ? "no message in " + p : IDataUtil.getString(body.getCursor(), "string"));
		});
		IData rule = data("name", "r1", "serviceName", svc.getFullName());
		JMSTrigger t = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "A1", "destinations", new IData[] { data("destinationName", "events") },
				"routingRules", new IData[] { rule })));
		t.setNSName(NSName.create("msgtest.jms:eventTrigger"));
		assertTrue(t.register());
		assertNull(t.getLastError());
		ProducerFacade.send("A1", "events", 1, null, null, data("string", "evt-1"), false);
		assertEquals("evt-1", got.poll(10, TimeUnit.SECONDS));

		// a trigger registered while its alias is down starts with the alias
		rt.createConnectionAlias(0, data("aliasName", "A5", "clientID", "c5", "enabled", "true",
				"jndi_jndiAliasName", "TestJNDI", "jndi_connectionFactoryLookupName", "cf"));
		// A5 is stopped before the trigger registers, so the trigger has to start along with the
		// alias.
		rt.stopConnectionAlias("A5", false);
		JMSTrigger later = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "A5", "destinations", new IData[] { data("destinationName", "events2") },
				"routingRules", new IData[] { rule })));
		later.setNSName(NSName.create("msgtest.jms:laterTrigger"));
		assertTrue(later.register());
		rt.startConnectionAlias(rt.getConnectionAlias("A5"));
		// Sent through A1: the queue is shared, and only the trigger on A5 listens to events2.
		ProducerFacade.send("A1", "events2", 1, null, null, data("string", "evt-2"), false);
		assertEquals("evt-2", got.poll(10, TimeUnit.SECONDS));
	}

	/** A trigger on an alias with a one-character name unregisters as it registered. */
	@Test
	void triggerOnAOneCharacterAliasUnregisters() throws Exception {
		// No alias named "B" is created here, yet register and unregister must both succeed.
		JMSTrigger t = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "B", "destinations", new IData[] { data("destinationName", "events") })));
		t.setNSName(NSName.create("msgtest.jms:shortAliasTrigger"));
		assertTrue(t.register());
		assertTrue(t.unregister());
		// After unregister the trigger can no longer be looked up.
		assertThrows(JMSSubsystemException.class,
				() -> JMSSubsystem.getInstance().getJMSTriggerConfiguration().getJMSTrigger("msgtest.jms:shortAliasTrigger"));
	}

	@Test
	void clientSideQueueKeepsMessagesWhileTheAliasIsDown() throws Exception {
		// an alias that never connected
		rt.createConnectionAlias(0, data("aliasName", "A3", "clientID", "c3", "enabled", "false",
				"jndi_jndiAliasName", "TestJNDI", "jndi_connectionFactoryLookupName", "cf"));
		ConnectionAlias a3 = rt.getConnectionAlias("A3");
		assertFalse(a3.isConnected());
		// The alias is not connected, so the message is held in the alias's outbound client-side
		// queue.
		ProducerFacade.send("A3", "later", 1, null, null, data("string", "queued"), true);
		assertEquals(1, a3.getOutboundCSQ().getMessageCount());

		Connection con = new ConnectionFactoryImpl(REALM).createConnection();
		try {
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(new QueueImpl("later"));
			con.start();
			// The consumer is started first, so the message drained on enable is received.
			rt.enableConnectionAlias("A3");
			Message m = consumer.receive(10000);
			assertTrue(m instanceof TextMessage, "drained from the client side queue: " + m);
			assertEquals("queued", ((TextMessage) m).getText());
		} finally {
			con.close();
		}
	}

	@Test
	void concurrentJmsTriggerRunsMessagesSideBySideOffTheSendersThread() throws Exception {
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		// most keeps the highest number of runs in progress at once.
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		Thread sender = Thread.currentThread();
		NSName svc = MessagingHome.register("msgtest.jms:onWork", p -> {
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				// Each run takes 300 ms, so that runs for the three messages can overlap.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			running.decrementAndGet();
			// Runs on the sender's thread would mean the trigger is not dispatching on its own
			// threads.
			got.add(Thread.currentThread() == sender ? "on the sender's thread" : "off");
		});
		JMSTrigger t = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "A1", "isConcurrent", "true", "maxConcurrentThreads", "3",
				"destinations", new IData[] { data("destinationName", "work") },
				"routingRules", new IData[] { data("name", "r1", "serviceName", svc.getFullName()) })));
		t.setNSName(NSName.create("msgtest.jms:workTrigger"));
		assertTrue(t.register());
		for (int i = 0; i < 3; i++)
			ProducerFacade.send("A1", "work", 1, null, null, data("string", "w" + i), false);
		for (int i = 0; i < 3; i++)
			assertEquals("off", got.poll(10, TimeUnit.SECONDS));
		// Only 2 overlaps are required, not 3: how many run at once depends on timing.
		assertTrue(most.get() >= 2, "runs overlapped: at most " + most.get() + " at once");
	}

	@Test
	void reloadingAPackageReplacesTheRegistrationOfItsJmsTrigger() throws Exception {
		Path p = SubsystemHome.writePackage(home, "JmsPkg", null, null);
		Files.createDirectories(p.resolve("ns/jmspkg/t1"));
		// A package whose only node is a JMS trigger on alias AX.
		Files.writeString(p.resolve("ns/jmspkg/t1/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
				+ "  <value name=\"node_type\">webMethods/trigger</value>\n  <value name=\"node_nsName\">jmspkg:t1</value>\n"
				+ "  <record name=\"trigger\" javaclass=\"com.wm.data.BasicData\">\n    <value name=\"trigger_type\">jms-trigger</value>\n"
				+ "    <value name=\"enabled\">true</value>\n    <value name=\"connectionAliasName\">AX</value>\n  </record>\n</Values>\n");
		ListenerAdmin.init();
		PackageManager.init();
		PackageManager.loadPackage("JmsPkg", true, false, true);
		// After loading, the registered trigger must be the node in the namespace, not an earlier
		// registration.
		assertSame(Namespace.current().getNode(NSName.create("jmspkg:t1")),
				JMSSubsystem.getInstance().getJMSTriggerConfiguration().getJMSTrigger("jmspkg:t1"), "the reloaded trigger is the registered one");
	}

	@Test
	void pubSubNeverStartedShutsDownQuietly() throws Exception {
		assertDoesNotThrow(TriggerManager::shutDown);
	}

	@Test
	void theBrokerSyncSettingDoesNotStartPubSubWithoutALicence() throws Exception {
		String was = Config.getProperty("watt.broker.sync.forceDispatcherInit");
		try {
			Config.setProperty("watt.broker.sync.forceDispatcherInit", "true");
			SyncManager.init();
			// The setting alone must not create the broker transport factory.
			assertNull(CommsFactory.getFactory("BROKERTRANSPORTFACTORY"), "pub/sub not initialized");
		} finally {
			// Put back even when the test fails, so later tests see the earlier value.
			Config.setProperty("watt.broker.sync.forceDispatcherInit", was);
		}
	}

	@Test
	void batchJmsTriggerHandsSeveralMessagesToOneInvocation() throws Exception {
		BlockingQueue<Object> got = new ArrayBlockingQueue<>(10);
		NSName svc = MessagingHome.register("msgtest.jms:onBatch", p -> got.add(IDataUtil.get(p.getCursor(), "JMSMessage")));
		// Sent before the trigger registers, so all three are waiting and can go out as one batch
		// of maxBatchSize 3.
		for (int i = 0; i < 3; i++)
			ProducerFacade.send("A1", "batch", 1, null, null, data("string", "b" + i), false);
		JMSTrigger t = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "A1", "maxBatchSize", "3",
				"destinations", new IData[] { data("destinationName", "batch") },
				"routingRules", new IData[] { data("name", "r1", "serviceName", svc.getFullName()) })));
		t.setNSName(NSName.create("msgtest.jms:batchTrigger"));
		assertTrue(t.register());
		Object first = got.poll(10, TimeUnit.SECONDS);
		// A batch arrives as an IData[] under JMSMessage, in the order the messages were sent.
		assertTrue(first instanceof IData[], "a batch: " + first);
		IData[] batch = (IData[]) first;
		assertEquals(3, batch.length);
		for (int i = 0; i < 3; i++)
			assertEquals("b" + i, IDataUtil.getString(IDataUtil.getIData(batch[i].getCursor(), "body").getCursor(), "string"));
	}

	@Test
	void sendOnATransactedAliasIsDeliveredWhenTheServiceEndsAndNotWhenItFails() throws Exception {
		WmTransactionManager.getInstance(); // as RecoveryManager.init in Server.run
		rt.createConnectionAlias(0, data("aliasName", "TX", "clientID", "ctx", "enabled", "true", "transactionType", "1",
				"jndi_jndiAliasName", "TestJNDI", "jndi_connectionFactoryLookupName", "cf"));
		rt.startConnectionAlias(rt.getConnectionAlias("TX"));
		BlockingQueue<String> got = new ArrayBlockingQueue<>(10);
		NSName onTx = MessagingHome.register("msgtest.jms:onTx", p -> got.add(IDataUtil.getString(
				IDataUtil.getIData(IDataUtil.getIData(p.getCursor(), "JMSMessage").getCursor(), "body").getCursor(), "string")));
		JMSTrigger t = new JMSTrigger(Namespace.current(), data("trigger", data("enabled", "true",
				"connectionAliasName", "TX", "destinations", new IData[] { data("destinationName", "txq") },
				"routingRules", new IData[] { data("name", "r1", "serviceName", onTx.getFullName()) })));
		t.setNSName(NSName.create("msgtest.jms:txTrigger"));
		assertTrue(t.register());
		NSName sender = MessagingHome.register("msgtest.jms:sendTx", p -> {
			String id = IDataUtil.getString(p.getCursor(), "id");
			try {
				ProducerFacade.send("TX", "txq", 1, null, null, data("string", id), false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (id.startsWith("fail"))
				throw new ISRuntimeException("service failed");
		});
		// The invoke needs a current InvokeState with a user.
		InvokeState.setCurrentState(new InvokeState());
		InvokeState.getCurrentState().setUser(new User("Administrator"));
		try {
			// The service sends and then throws, so its send rolls back with it.
			InvokeManager.getDefault().invoke(sender, data("id", "fail-1"), false);
		} catch (Exception expected) {
		}
		for (String id : new String[] { "ok-1", "ok-2" }) {
			InvokeManager.getDefault().invoke(sender, data("id", id), false);
			// Each send is delivered only once the service that made it has ended.
			assertEquals(id, got.poll(10, TimeUnit.SECONDS), "committed when the service ended");
		}
		// A one-second wait shows that the failed service's message never arrives.
		assertNull(got.poll(1, TimeUnit.SECONDS), "the failed service's send rolled back, the trigger's receive committed");
	}
}
