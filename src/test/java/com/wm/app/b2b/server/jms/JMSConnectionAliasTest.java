package com.wm.app.b2b.server.jms;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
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
import com.wm.app.b2b.server.MessagingHome;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** JMS connection aliases through a JNDI provider alias, and sending through an alias. */
class JMSConnectionAliasTest {

	static final String REALM = "nsp://localhost:0/jmsaliastest";

	/** JNDI provider of the test: the connection factory "cf" and any queue by its name. */
	public static class Ctx implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Ctx.class.getClassLoader(), new Class<?>[] { Context.class },
					(p, m, a) -> {
						switch (m.getName()) {
						case "lookup":
							String n = a[0].toString();
							return n.equals("cf") ? new ConnectionFactoryImpl(REALM) : new QueueImpl(n);
						case "getEnvironment":
							return new Hashtable<>(env);
						case "toString":
							return "test JNDI context";
						case "hashCode":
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
		JNDIConfigurationManager.getInstance().setJNDIConfiguration("TestJNDI", env, "test provider");
		nSession admin = nSessionFactory.create(new nSessionAttributes(REALM));
		admin.init();
		admin.createQueue(new nChannelAttributes("orders"), null);
		admin.close();
		JMSSubsystem.getInstance().startUp();
		rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
	}

	static IData data(Object... kv) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (int i = 0; i < kv.length; i += 2)
			IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return d;
	}

	@Test
	void aliasThroughJndiSendsToQueue() throws Exception {
		rt.createConnectionAlias(0, data("aliasName", "A1", "clientID", "c1", "enabled", "true",
				"jndi_jndiAliasName", "TestJNDI", "jndi_connectionFactoryLookupName", "cf"));
		ConnectionAlias alias = rt.getConnectionAlias("A1");
		rt.startConnectionAlias(alias);
		assertTrue(alias.isConnected());

		Connection con = new ConnectionFactoryImpl(REALM).createConnection();
		try {
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(new QueueImpl("orders"));
			con.start();
			ProducerFacade.send("A1", "orders", 1, null, null, data("string", "hello"), false);
			Message m = consumer.receive(5000);
			assertTrue(m instanceof TextMessage, "received " + m);
			assertEquals("hello", ((TextMessage) m).getText());
		} finally {
			con.close();
		}

		assertThrows(JMSSubsystemException.class,
				() -> rt.createConnectionAlias(0, data("aliasName", "A2", "clientID", "c2",
						"jndi_connectionFactoryLookupName", "cf")), "an alias needs its JNDI provider alias");
	}
}
