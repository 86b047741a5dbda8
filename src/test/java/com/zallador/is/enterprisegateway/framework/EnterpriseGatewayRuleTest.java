package com.zallador.is.enterprisegateway.framework;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.Config;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.util.IDataMap;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enterprise Gateway rules read from config/security/enterprisegateway at start and run on request headers. */
class EnterpriseGatewayRuleTest {
	@TempDir
	static Path home;
	static ServerSocket server;
	static final List<Socket> open = new ArrayList<>();

	static IData rule(String name, String action, String type, String path) {
		IDataMap filter = new IDataMap();
		filter.put("filterName", "MsgSizeLimitFilter");
		filter.put("isMessageSizeEnabled", "true");
		filter.put("maximumMessageSize", "1");
		IDataMap r = new IDataMap();
		r.put("ruleName", name);
		r.put("isRuleEnabled", "true");
		r.put("requestType", type);
		r.put("resourcePath", path);
		r.put("action", action);
		r.put("customErrorMessage", name + " refused");
		r.put("Filters", new IData[] { filter.getIData() });
		if ("ALERT".equals(action)) {
			IDataMap option = new IDataMap();
			option.put("alertType", "Email");
			option.put("alertOnEvery", "true");
			option.put("emailTo", "ops@example.com");
			r.put("alertOption", option.getIData());
		}
		return r.getIData();
	}

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("watt.server.homeDir", home.toString());
		// alert mails are also written to this file, as the notifier's test property says
		System.setProperty("watt.server.enterprisegateway.alert.mailerTestFile", home.resolve("alerts.txt").toString());
		Server.setResources(new Resources(home.toFile(), true));
		Config.setProperty("watt.server.smtpServer", "localhost");
		ThreadManager.init();
		File dir = Server.getResources().getEnterpriseGatewayDir();
		dir.mkdirs();
		IDataMap rules = new IDataMap();
		rules.put(EnterpriseGatewayRuleManager.RULES, new IData[] {
				rule("shopLimit", "DENY", "INVOKE", "shop.*"),
				rule("watchAll", "ALERT", "ALL", "") });
		new IDataXMLCoder().writeToFile(new File(dir, "enterpriseGatewayRules.cnf"), rules.getIData());
		// as Server.run starts them
		EnterpriseGatewayRuleManager.initialize();
		EnterpriseGatewayAlertProcessor.initialize();
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	@AfterAll
	static void stop() throws Exception {
		for (Socket s : open) s.close();
		server.close();
		EnterpriseGatewayRuleManager.shutdown();
	}

	static void send(String path, long length) throws Exception {
		Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		open.add(client);
		OutputStream out = client.getOutputStream();
		out.write(("POST " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + length + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		Socket accepted = server.accept();
		open.add(accepted);
		if (InvokeState.getCurrentState() == null) {
			new InvokeState();
		}
		HTTPState s = new HTTPState(accepted);
		s.readHeader();
		EnterpriseGatewayRuleSet.getInstance().process(s, s.getReqHdr());
	}

	@Test
	void oversizedInvokeOfAGuardedPathIsDenied() throws Exception {
		EnterpriseGatewayException e = assertThrows(EnterpriseGatewayException.class,
				() -> send("/invoke/shop.orders:place", 2L * 1024 * 1024));
		assertEquals("shopLimit refused", e.getMessage());
	}

	@Test
	void rulesThatDoNotApplyLetTheRequestPassAndTheAlertRuleMailsItsAlert() throws Exception {
		// under the limit: no rule is violated
		send("/invoke/shop.orders:place", 100);
		assertFalse(Files.exists(home.resolve("alerts.txt")));
		// another path: the DENY rule does not apply and the ALERT rule only alerts
		send("/invoke/billing:pay", 2L * 1024 * 1024);
		String mail = Files.readString(home.resolve("alerts.txt"));
		assertTrue(mail.contains("To : ops@example.com") && mail.contains("watchAll"), mail);
		// a REST request is no INVOKE request
		send("/rest/shop/orders", 2L * 1024 * 1024);
	}

	@Test
	void aRulesFileThatDoesNotParseIsKept() throws Exception {
		Path file = Server.getResources().getEnterpriseGatewayDir().toPath().resolve("enterpriseGatewayRules.cnf");
		byte[] rules = Files.readAllBytes(file);
		Files.writeString(file, "not a rules file");
		EnterpriseGatewayRuleManager.shutdown();
		EnterpriseGatewayRuleManager.initialize();
		String kept = Files.readString(file);
		Files.write(file, rules);
		EnterpriseGatewayRuleManager.shutdown();
		EnterpriseGatewayRuleManager.initialize();
		assertEquals("not a rules file", kept);
	}

	@Test
	void aRestRuleWithAPathPlaceholderLoads() throws Exception {
		new EnterpriseGatewayRule().setIData(rule("orderById", "DENY", "REST", "orders/{id}"));
	}

	/** A disabled DoS filter loaded from data with these trusted ranges; data is kept for updates. */
	private static DenialOfServiceFilter dosFilterTrusting(IDataMap data, String ranges) throws Exception {
		data.put("filterName", "DoSFilter");
		data.put("isDOSEnabled", "false");
		data.put("limitBy", "GLOBALIP");
		data.put("trustedIPRange", ranges);
		DenialOfServiceFilter dos = new DenialOfServiceFilter("DoSFilter", null);
		dos.setIData(data.getIData());
		return dos;
	}

	@Test
	void aDoSFilterSavedWithItsTrustedRangesClearedKeepsNone() throws Exception {
		IDataMap data = new IDataMap();
		DenialOfServiceFilter dos = dosFilterTrusting(data, "127.0.0.0/8");
		data.put("trustedIPRange", "");
		dos.setIData(data.getIData());
		assertEquals("", new IDataMap(dos.getIData()).getAsString("trustedIPRange"));
	}

	@Test
	void aDoSFilterUpdateWithABadRangeKeepsTheSavedRanges() throws Exception {
		IDataMap data = new IDataMap();
		DenialOfServiceFilter dos = dosFilterTrusting(data, "127.0.0.0/8");
		data.put("trustedIPRange", "127.0.0.0/8,no range");
		assertThrows(ValidationException.class, () -> dos.setIData(data.getIData()));
		assertEquals("127.0.0.0/8", new IDataMap(dos.getIData()).getAsString("trustedIPRange"));
	}

	@Test
	void aDisabledDoSFilterWithoutLimitByLoadsAsDefault() throws Exception {
		IDataMap data = new IDataMap();
		data.put("filterName", "DoSFilter");
		data.put("isDOSEnabled", "false");
		DenialOfServiceFilter dos = new DenialOfServiceFilter("DoSFilter", null);
		dos.setIData(data.getIData());
		assertTrue(dos.isDefault());
	}
}
