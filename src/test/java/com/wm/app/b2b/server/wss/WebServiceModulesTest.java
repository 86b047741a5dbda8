package com.wm.app.b2b.server.wss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nJMS.ConnectionFactoryImpl;
import com.pcbsys.nirvana.nJMS.QueueImpl;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.SubsystemHome;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * The web service stack's Axis2 modules, started from Main as MainInvokeTest does: the
 * authorization module's ACL check of a provider call, descriptors with WS-Addressing, with a
 * UsernameToken policy, with a reliable messaging policy and with a handler chain, and a
 * descriptor bound to a JMS endpoint alias whose SOAP-JMS trigger answers on the reply queue,
 * and consumer descriptors calling a peer in the test that keeps the requests it gets.
 * The provider descriptors call a Java service that adds two numbers (document/literal). Only
 * two calls run as a user other than Administrator: without a licence key such users have few
 * concurrent session seats.
 */
class WebServiceModulesTest {

	/**
	 * The package's Java services. "add" also returns the name of the user it ran as, so the
	 * UsernameToken test can tell whose identity was used. "refuse" is the request service of the
	 * Guard handler. "soapjms" sends to wsmRequests and waits up to 10 s on wsmReplies; its inputs
	 * "text" and "noTarget" drive the fault cases. "register" adds Guard to the handler registry
	 * only when it is invoked.
	 */
	private static final String SOURCE = """
			package wsmtest;
			import com.wm.data.*;
			public final class math {
			  public static final void add(IData pipeline) {
			    IDataCursor c = pipeline.getCursor();
			    IDataCursor i = IDataUtil.getIData(c, "add").getCursor();
			    int s = Integer.parseInt(IDataUtil.getString(i, "a")) + Integer.parseInt(IDataUtil.getString(i, "b"));
			    IDataUtil.remove(c, "add");
			    IDataUtil.put(c, "addResponse", IDataFactory.create(new Object[][] {{"sum", String.valueOf(s)},
			        {"user", com.wm.app.b2b.server.InvokeState.getCurrentUser().getName()}}));
			    c.destroy();
			  }
			  public static final void refuse(IData pipeline) {
			    IDataCursor c = pipeline.getCursor();
			    IDataUtil.put(c, "statusCode", "2");
			    IDataUtil.put(c, "faultMessage", "refused by handler Guard");
			    c.destroy();
			  }
			  public static final void soapjms(IData pipeline) throws Exception {
			    javax.naming.Context jndi = new javax.naming.InitialContext(new java.util.Hashtable<String, String>(java.util.Map.of(
			        javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.wm.app.b2b.server.wss.WebServiceModulesTest$Jndi")));
			    javax.jms.Queue replies = (javax.jms.Queue) jndi.lookup("wsmReplies");
			    javax.jms.Connection con = ((javax.jms.ConnectionFactory) jndi.lookup("cf")).createConnection();
			    IDataCursor c = pipeline.getCursor();
			    try {
			      javax.jms.Session s = con.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
			      javax.jms.MessageConsumer consumer = s.createConsumer(replies);
			      con.start();
			      javax.jms.TextMessage m = s.createTextMessage(IDataUtil.getString(c, "text") != null ? IDataUtil.getString(c, "text") : "<soapenv:Envelope xmlns:soapenv=\\"http://schemas.xmlsoap.org/soap/envelope/\\">"
			          + "<soapenv:Body><add><a>4</a><b>5</b></add></soapenv:Body></soapenv:Envelope>");
			      m.setStringProperty("SOAPJMS_requestURI", "jms:queue:wsmRequests");
			      m.setStringProperty("SOAPJMS_bindingVersion", "1.0");
			      m.setStringProperty("SOAPJMS_soapAction", "urn:add");
			      if (IDataUtil.getString(c, "noTarget") == null)
			        m.setStringProperty("SOAPJMS_targetService", "wsmtest.ws:CalcJms");
			      m.setStringProperty("SOAPJMS_contentType", "text/xml; charset=utf-8");
			      m.setJMSReplyTo(replies);
			      s.createProducer((javax.jms.Queue) jndi.lookup("wsmRequests")).send(m);
			      javax.jms.Message r = consumer.receive(10000);
			      IDataUtil.put(c, "reply", r instanceof javax.jms.TextMessage ? ((javax.jms.TextMessage) r).getText() : String.valueOf(r));
			    } finally {
			      con.close();
			      c.destroy();
			    }
			  }
			  public static final void register(IData pipeline) throws Exception {
			    java.util.Map<String, String> config = new java.util.HashMap<String, String>();
			    config.put(com.wm.app.b2b.server.jaxrpc.HandlerTemplate.HANDLE_REQUEST_SERVICE, "wsmtest.math:refuse");
			    com.wm.lang.jaxrpc.JAXHandlerRegistry.current().register("Guard", new com.wm.app.b2b.server.jaxrpc.HandlerTemplate(),
			        new javax.xml.rpc.handler.HandlerInfo(com.wm.app.b2b.server.jaxrpc.HandlerTemplate.class, config,
			        new javax.xml.namespace.QName[0]), true);
			  }
			}
			""";

	private static final String RM_POLICY = """
			<wsp:Policy wsu:Id="ReliableMessagingPolicy" xmlns:wsp="http://schemas.xmlsoap.org/ws/2004/09/policy"
			    xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
			    xmlns:sandesha2="http://ws.apache.org/sandesha2/policy">
			  <sandesha2:RMAssertion><wsp:Policy/></sandesha2:RMAssertion>
			</wsp:Policy>
			""";

	/**
	 * The JNDI alias file and the Jndi class must name this same realm, or the trigger and the
	 * test service would use different queues.
	 */
	static final String REALM = "nsp://localhost:0/wsmtest";

	/**
	 * JNDI provider of the SOAP over JMS test, in the server: the connection factory "cf" and any
	 * queue by its name, created in the in-memory realm when first looked up.
	 */
	public static class Jndi implements InitialContextFactory {
		/**
		 * This proxy answers only lookup, getEnvironment, hashCode and equals. Every other Context
		 * method, close included, returns null and does nothing.
		 */
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class<?>[] { Context.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "lookup":
					String n = a[0].toString();
					if (n.equals("cf"))
						return new ConnectionFactoryImpl(REALM);
					// Each queue lookup opens an admin session and closes it again. Creation is
					// idempotent because an existing queue is reported by the exception caught
					// below.
					nSession admin = nSessionFactory.create(new nSessionAttributes(REALM));
					admin.init();
					try {
						admin.createQueue(new nChannelAttributes(n), null);
					} catch (nChannelAlreadyExistsException e) {
						// looked up before
					} finally {
						admin.close();
					}
					return new QueueImpl(n);
				case "getEnvironment":
					return new Hashtable<>(env);
				case "hashCode":
					// Identity-based hashCode and equals keep the proxy consistent if it is kept
					// in a hash-based collection.
					return System.identityHashCode(p);
				case "equals":
					return p == a[0];
				default:
					return null;
				}
			});
		}
	}

	static final String UT_POLICY = """
			<wsp:Policy wsu:Id="UsernameTokenPolicy" xmlns:wsp="http://schemas.xmlsoap.org/ws/2004/09/policy"
			    xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
			    xmlns:sp="http://schemas.xmlsoap.org/ws/2005/07/securitypolicy">
			  <wsp:ExactlyOne><wsp:All><sp:SupportingTokens><wsp:Policy>
			    <sp:UsernameToken sp:IncludeToken="http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient"/>
			  </wsp:Policy></sp:SupportingTokens></wsp:All></wsp:ExactlyOne>
			</wsp:Policy>
			""";

	/**
	 * IDataXMLCoder document wrapper; %s takes the top-level records.
	 */
	private static final String VALUES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n%s</Values>\n";

	/**
	 * Arguments: the record name (request or response), the body element name, then that element's
	 * string fields. Example: RECORD with "request", "add" and FIELD a plus FIELD b gives the
	 * element add holding a and b.
	 */
	private static final String RECORD = """
			<record name="%s"><record name="body"><record name="record"><value name="node_type">record</value>
			  <array name="rec_fields" type="record" depth="1"><record><value name="field_name">%s</value>
			    <value name="field_type">record</value><array name="rec_fields" type="record" depth="1">%s</array>
			  </record></array>
			</record></record></record>
			""";

	private static final String FIELD = "<record><value name=\"field_name\">%s</value><value name=\"field_type\">string</value></record>";

	/**
	 * A provider descriptor with one SOAP 1.1 document/literal operation "add" (action urn:add)
	 * and the given further settings.
	 */
	private static String descriptor(String settings) {
		// The settings go in the first slot, ahead of the binders. The two slots inside the
		// operation get the request and response records. Settings are passed as format arguments,
		// so a % in them is not read as a format specifier.
		return String.format(VALUES, """
				<value name="node_type">webServiceDescriptor</value>
				<value name="inbound">true</value>
				<value name="wsdVersion">9.12</value>
				<value name="targetNamespace">http://wsmtest/</value>
				%s
				<array name="binders" type="record" depth="1"><record>
				  <value name="binderName">CalcBinder</value><value name="bindingName">CalcBinding</value>
				  <value name="bindingStyle">document</value><value name="bindingUse">literal</value>
				  <value name="portName">CalcPort</value><value name="soapProtocol">SOAP 1.1 Protocol</value>
				  <value name="transportType">HTTP</value>
				  <array name="operations" type="record" depth="1"><record>
				    <value name="operationName">add</value><value name="soapAction">urn:add</value>
				    <value name="serviceName">wsmtest.math:add</value>
				    %s%s
				  </record></array>
				</record></array>
				""".formatted(settings, String.format(RECORD, "request", "add", String.format(FIELD, "a") + String.format(FIELD, "b")),
				String.format(RECORD, "response", "addResponse", String.format(FIELD, "sum") + String.format(FIELD, "user"))));
	}

	/** The WSDL of the consumer descriptors: the operation add of descriptor(). */
	private static final String WSDL = """
			<definitions xmlns="http://schemas.xmlsoap.org/wsdl/" xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
			    xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:tns="http://wsmtest/" targetNamespace="http://wsmtest/">
			  <types><xsd:schema targetNamespace="http://wsmtest/">
			    <xsd:element name="add"><xsd:complexType><xsd:sequence><xsd:element name="a" type="xsd:string"/>
			      <xsd:element name="b" type="xsd:string"/></xsd:sequence></xsd:complexType></xsd:element>
			    <xsd:element name="addResponse"><xsd:complexType><xsd:sequence><xsd:element name="sum" type="xsd:string"/>
			      </xsd:sequence></xsd:complexType></xsd:element>
			  </xsd:schema></types>
			  <message name="addIn"><part name="parameters" element="tns:add"/></message>
			  <message name="addOut"><part name="parameters" element="tns:addResponse"/></message>
			  <portType name="CalcPortType"><operation name="add"><input message="tns:addIn"/><output message="tns:addOut"/></operation></portType>
			  <binding name="CalcBinding" type="tns:CalcPortType"><soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http"/>
			    <operation name="add"><soap:operation soapAction="urn:add"/><input><soap:body use="literal"/></input>
			      <output><soap:body use="literal"/></output></operation></binding>
			  <service name="Calc"><port name="CalcPort" binding="tns:CalcBinding"><soap:address location="http://localhost/"/></port></service>
			</definitions>
			""";

	/** A consumer descriptor of descriptor()'s operation, with the given settings, calling address. */
	private static String consumer(String settings, String address) {
		// The WSDL is stored as the text of a value, so it is escaped. "&" is replaced first so
		// the "&" of "&lt;" is not escaped again. The two replacements below depend on the exact
		// text descriptor() writes: if that text changes, they silently do nothing and the result
		// stays a provider.
		return descriptor(settings + "<array name=\"wsdlSources\" type=\"record\" depth=\"1\"><record><value name=\"location\">calc.wsdl</value>"
				+ "<value name=\"content\">" + WSDL.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</value></record></array>")
				.replace("<value name=\"inbound\">true</value>", "<value name=\"inbound\">false</value>")
				.replace("<value name=\"transportType\">HTTP</value>", "<value name=\"transportType\">HTTP</value><value name=\"portAddress\">" + address + "</value>");
	}

	/** The requests that the peer of the consumer descriptors got, in order; it answers each with a sum of 5. */
	static final List<String> peerRequests = new CopyOnWriteArrayList<>();
	/**
	 * Port 0 in create() lets the system pick a free port. The address is read back after start.
	 */
	static HttpServer peer;

	@RegisterExtension
	static final SubsystemHome.Running server = new SubsystemHome.Running();

	@BeforeAll
	static void startServer() throws Exception {
		// The node names listed must match the services in SOURCE.
		Path home = server.home;
		Path pkg = SubsystemHome.writePackage(home, "WsmTest", "wsmtest.math", SOURCE,
				"wsmtest/math/add", "wsmtest/math/refuse", "wsmtest/math/register", "wsmtest/math/soapjms");
		// SOAP over JMS: a JNDI provider alias, a JMS connection alias through it, a provider JMS
		// endpoint alias naming a SOAP-JMS trigger on the queue wsmRequests, and a descriptor bound to it
		write(home.resolve("config/jndi/jndi_WsmJNDI.properties"), Context.INITIAL_CONTEXT_FACTORY + "=" + Jndi.class.getName()
				+ "\n" + Context.PROVIDER_URL + "=" + REALM + "\n");
		IDataXMLCoder coder = new IDataXMLCoder();
		// The alias WsmJMS resolves through the JNDI alias WsmJNDI. The lookup name "cf" is the
		// one name Jndi answers with a connection factory.
		coder.writeToFile(home.resolve("config/jms.cnf").toFile(), data("JMSConfiguration", new IData[] { data("aliasName", "WsmJMS",
				"clientID", "wsm", "enabled", "true", "jndi_jndiAliasName", "WsmJNDI", "jndi_connectionFactoryLookupName", "cf") }));
		Files.createDirectories(home.resolve("config/endpoints/PROVIDER/JMS"));
		// The alias name must equal the portAlias of CalcJms. jmsTriggerName must match the
		// trigger node path written next.
		coder.writeToFile(home.resolve("config/endpoints/PROVIDER/JMS/WsmJmsEndpoint.xml").toFile(), data("alias", "WsmJmsEndpoint",
				"aliasType", "PROVIDER", "transportInfo", data("transportType", "JMS", "connectionAliasType", "jms",
						"jmsConnectionAlias", "WsmJMS", "jmsTriggerName", "wsmtest.jms:soapTrigger")));
		// The destination wsmRequests is the queue that soapjms sends to and names in
		// SOAPJMS_requestURI.
		write(pkg.resolve("ns/wsmtest/jms/soapTrigger/node.ndf"), String.format(VALUES, """
				<value name="node_type">webMethods/trigger</value>
				<record name="trigger"><value name="trigger_type">jms-trigger</value><value name="enabled">true</value>
				  <value name="connectionAliasName">WsmJMS</value><value name="jmsTriggerType">1</value>
				  <array name="destinations" type="record" depth="1"><record><value name="destinationName">wsmRequests</value></record></array>
				</record>
				"""));
		// The same operation bound to JMS through the endpoint alias above instead of HTTP.
		write(pkg.resolve("ns/wsmtest/ws/CalcJms/node.ndf"), descriptor("").replace(
				"<value name=\"transportType\">HTTP</value>", "<value name=\"transportType\">JMS</value>"
						+ "<value name=\"portAlias\">WsmJmsEndpoint</value>"));
		write(pkg.resolve("ns/wsmtest/ws/Calc/node.ndf"), descriptor(""));
		write(pkg.resolve("ns/wsmtest/ws/CalcWsa/node.ndf"), descriptor("<value name=\"addressingEngaged\">true</value>"));
		// These policy ids must equal the wsu:Id of the policy files written below.
		write(pkg.resolve("ns/wsmtest/ws/CalcRM/node.ndf"), descriptor(
				"<array name=\"policyIds\" type=\"value\" depth=\"1\"><value>ReliableMessagingPolicy</value></array>"));
		// The handler name must equal the name register() uses, or the chain finds no handler.
		write(pkg.resolve("ns/wsmtest/ws/CalcH/node.ndf"), descriptor(
				"<array name=\"handlers\" type=\"record\" depth=\"1\"><record><value name=\"name\">Guard</value></record></array>"));
		write(pkg.resolve("ns/wsmtest/ws/CalcUT/node.ndf"), descriptor(
				"<array name=\"policyIds\" type=\"value\" depth=\"1\"><value>UsernameTokenPolicy</value></array>"));
		peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/", x -> {
			// The body is kept before answering. The reply is always a sum of 5, which matches
			// a=2, b=3, whatever is sent.
			peerRequests.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<addResponse><sum>5</sum></addResponse></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			x.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// The reply length is given up front, so the body is sent with a fixed length.
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		peer.start();
		String peerAddress = "http://localhost:" + peer.getAddress().getPort() + "/calc";
		write(pkg.resolve("ns/wsmtest/ws/CalcClient/node.ndf"), consumer("", peerAddress));
		write(pkg.resolve("ns/wsmtest/ws/CalcClientWsa/node.ndf"), consumer("<value name=\"addressingEngaged\">true</value>", peerAddress));
		write(home.resolve("config/wss/policies/rm.policy"), RM_POLICY);
		write(home.resolve("config/wss/policies/ut.policy"), UT_POLICY);
		// only Administrators may execute the descriptor Calc
		write(home.resolve("config/aclmap_sm.cnf"), String.format(VALUES, "<value name=\"wsmtest.ws:Calc\">Administrators</value>\n"));

		// Started only after every descriptor, alias, trigger, policy and ACL file is in place.
		server.start();
	}

	@AfterAll
	static void stopPeer() {
		// Delay 0: exchanges still open are not waited for.
		peer.stop(0);
	}

	private static void write(Path p, String text) throws IOException {
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
	}

	private static HttpResponse<String> post(String user, String wsd, String header) throws Exception {
		return post(user, wsd, "urn:add", header, "<add><a>2</a><b>3</b></add>");
	}

	/**
	 * The SOAPAction value is sent in quotes.
	 */
	private static HttpResponse<String> post(String user, String wsd, String action, String header, String body) throws Exception {
		String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Header>" + header + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		HttpRequest r = HttpRequest.newBuilder(new URI("http://localhost:" + server.port + "/ws/" + wsd))
				.header("Authorization", SubsystemHome.basic(user)).header("Content-Type", "text/xml; charset=utf-8")
				.header("SOAPAction", "\"" + action + "\"").POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
		return SubsystemHome.HTTP.send(r, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void aUserOutsideTheDescriptorsExecuteAclIsRefused() throws Exception {
		// Developer is not in Administrators, so the call is refused with a 500. The Administrator
		// call below gets 2 + 3 = 5.
		HttpResponse<String> r = post("Developer:isdev", "wsmtest.ws:Calc", "");
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("Access to web service descriptor wsmtest.ws:Calc is denied"), r.body());

		r = post("Administrator:manage", "wsmtest.ws:Calc", "");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>5</sum>"), r.body());
	}

	@Test
	void aDescriptorWithAddressingAnswersWithAddressingHeaders() throws Exception {
		HttpResponse<String> r = post("Administrator:manage", "wsmtest.ws:CalcWsa",
				"<wsa:Action xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">urn:add</wsa:Action>"
				+ "<wsa:MessageID xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">urn:uuid:42</wsa:MessageID>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>5</sum>"), r.body());
		// RelatesTo carries the request's MessageID, urn:uuid:42.
		assertTrue(r.body().contains(">urn:uuid:42</wsa:RelatesTo>"), r.body());

		// a descriptor without addressing answers the same request with no addressing headers
		r = post("Administrator:manage", "wsmtest.ws:Calc",
				"<wsa:Action xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">urn:add</wsa:Action>"
				+ "<wsa:MessageID xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">urn:uuid:42</wsa:MessageID>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>5</sum>") && !r.body().contains("wsa:"), r.body());
	}

	@Test
	void onlyAConsumerWithTheAddressingFlagSendsAddressingHeaders() throws Exception {
		// Order matters: CalcClientWsa goes first, so peerRequests index 0 is the request with
		// addressing headers. Only this test calls the peer, so exactly 2 requests are expected.
		for (String wsd : new String[] { "wsmtest.ws:CalcClientWsa", "wsmtest.ws:CalcClient" }) {
			HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "pub.client:soapClient", "application/json",
					"{\"wsdName\":\"" + wsd + "\",\"wsdOperationName\":\"add\",\"add\":{\"a\":\"2\",\"b\":\"3\"}}");
			assertTrue(r.body().contains("\"addResponse\":{\"sum\":\"5\"}"), r.body());
		}
		assertEquals(2, peerRequests.size(), peerRequests.toString());
		assertTrue(peerRequests.get(0).contains("<wsa:Action>urn:add</wsa:Action>") && peerRequests.get(0).contains("<wsa:MessageID>"),
				peerRequests.get(0));
		assertFalse(peerRequests.get(1).contains("wsa:"), peerRequests.get(1));
	}

	@Test
	void aUsernameTokenWithTheRightPasswordRunsTheServiceAsThatUser() throws Exception {
		String wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		String token = "<wsse:Security xmlns:wsse=\"" + wsse + "\" soapenv:mustUnderstand=\"1\"><wsse:UsernameToken>"
				+ "<wsse:Username>Developer</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-username-token-profile-1.0#PasswordText\">%s</wsse:Password></wsse:UsernameToken></wsse:Security>";
		// The HTTP user is Administrator, but the token names Developer. A wrong password fails
		// with FailedAuthentication; with isdev the service runs as Developer.
		HttpResponse<String> r = post("Administrator:manage", "wsmtest.ws:CalcUT", String.format(token, "wrong"));
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("FailedAuthentication"), r.body());

		r = post("Administrator:manage", "wsmtest.ws:CalcUT", String.format(token, "isdev"));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>5</sum>") && r.body().contains("<user>Developer</user>"), r.body());
	}

	@Test
	void aDescriptorWithAReliableMessagingPolicyOpensASequence() throws Exception {
		// Read before any request, so it checks what the server logged while starting.
		String log = Files.readString(server.home.resolve("logs/server.log"));
		assertFalse(log.contains("sandeshaPropBeanParameter"), log);

		String rm = "http://docs.oasis-open.org/ws-rx/wsrm/200702", wsa = "xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"";
		// The action is the CreateSequence action, not urn:add. The anonymous AcksTo makes the
		// response come back on this HTTP response.
		HttpResponse<String> r = post("Administrator:manage", "wsmtest.ws:CalcRM", rm + "/CreateSequence",
				"<wsa:Action " + wsa + ">" + rm + "/CreateSequence</wsa:Action><wsa:MessageID " + wsa + ">urn:uuid:7</wsa:MessageID>",
				"<wsrm:CreateSequence xmlns:wsrm=\"" + rm + "\"><wsrm:AcksTo><wsa:Address " + wsa
						+ ">http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsrm:AcksTo></wsrm:CreateSequence>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("CreateSequenceResponse") && r.body().contains("<wsrm:Identifier>urn:uuid:"), r.body());
	}

	@Test
	void aSoapRequestOnTheQueueOfASoapJmsTriggerIsAnsweredOnTheReplyQueue() throws Exception {
		// soapjms sends a=4 and b=5, so the reply holds 9. Status 200 belongs to the invoke of
		// soapjms; a SOAP fault shows only in the reply text it returns.
		HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "wsmtest.math:soapjms", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>9</sum>"), r.body());

		// a message that holds no envelope is answered with a fault
		r = SubsystemHome.invoke(server.port, "Administrator:manage", "wsmtest.math:soapjms?text=nothing", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("Fault>"), r.body());
	}

	@Test
	void aSoapJmsRequestWithoutTargetServiceIsAnsweredWithAFault() throws Exception {
		// noTarget leaves out SOAPJMS_targetService.
		HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "wsmtest.math:soapjms?noTarget=1", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("missingTargetService"), r.body());
	}

	/**
	 * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a key
	 * that is not a String throws ClassCastException.
	 */
	static IData data(Object... kv) {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (int i = 0; i < kv.length; i += 2)
			IDataUtil.put(c, (String) kv[i], kv[i + 1]);
		c.destroy();
		return d;
	}

	@Test
	void aDescriptorsHandlerChainRunsTheRegisteredHandler() throws Exception {
		// Guard is registered only when register runs, so it must run before the call to CalcH.
		// Guard's request service, refuse, sets statusCode 2 and a faultMessage, which comes back
		// as the faultstring.
		HttpResponse<String> r = SubsystemHome.invoke(server.port, "Administrator:manage", "wsmtest.math:register", null, null);
		assertEquals(200, r.statusCode(), r.body());

		r = post("Administrator:manage", "wsmtest.ws:CalcH", "");
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("<faultstring>refused by handler Guard</faultstring>"), r.body());
	}
}
