package com.wm.app.b2b.server.dispatcher;

import static com.wm.app.b2b.server.MessagingHome.data;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wm.app.b2b.server.MessagingHome;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

/** Pub/sub with a Broker alias configured in dispatch.cnf (the in-memory Broker stand-in). */
class BrokerDispatchTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {
		MessagingHome.boot(home.toFile());
		IData ep = data("brokerHost", "localhost:6849", "brokerName", "msgtest", "clientGroupName", "IntegrationServer");
		IData cnf = data("BROKERCONFIGURATION", "true", "CLIENTPREFIX", "IS_B",
				"TRANSPORTS", data("BROKERTRANSPORTFACTORY", data("ENDPOINTS", data("DEFAULT_ENDPOINT", ep))));
		new IDataXMLCoder().writeToFile(home.resolve("config/dispatch.cnf").toFile(), cnf);
		DispatchFacade.init();
		DispatchFacade.start();
		MessagingHome.started();
	}

	@Test
	void pubSubStartsWithTheBrokerAlias() throws Exception {
		assertTrue(Configurator.isBrokerConfigured());
		assertEquals(com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias.TYPE.BROKER, DispatchFacade.getRuntimeConfiguration()
				.getConnectionAlias(com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration.BROKER_ALIAS_NAME).getType());
	}
}
