package com.wm.app.b2b.server.wss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.SubsystemHome;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Web services of a server started as its command line does (see MainInvokeTest): a provider
 * descriptor over /ws (document/literal), its WSDL, a 6.5-style descriptor and /oldws, the /soap
 * processors, and a consumer descriptor calling the provider on the same server.
 */
class WebServicesTest {

	/**
	 * Source of the wstest.shop class the package compiles. add accepts a and b either at the top
	 * of the pipeline (an RPC call, as /soap/rpc sends it) or inside an add document
	 * (document/literal), and answers in the same shape; for example 2 and 3 give "5". mul throws
	 * when a or b is missing, so an RPC call whose mul wrapper is not unwrapped fails. An echo
	 * body of "fail" throws, which is what the fault test relies on.
	 */
	private static final String SOURCE = "package wstest;\n"
			+ "import com.wm.data.*;\n"
			+ "public final class shop {\n"
			// document/literal operation and RPC target: sums a and b, given alone or in an add document
			+ "  public static final void add(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    IData d = IDataUtil.getIData(c, \"add\");\n"
			+ "    IDataCursor s = d == null ? c : d.getCursor();\n"
			+ "    String sum = String.valueOf(Integer.parseInt(IDataUtil.getString(s, \"a\")) + Integer.parseInt(IDataUtil.getString(s, \"b\")));\n"
			+ "    if (d == null) { IDataUtil.put(c, \"sum\", sum); return; }\n"
			+ "    IData r = IDataFactory.create(); IDataUtil.put(r.getCursor(), \"sum\", sum);\n"
			+ "    IDataUtil.put(c, \"addResponse\", r);\n"
			+ "  }\n"
			// RPC target: multiplies a and b
			+ "  public static final void mul(IData pipeline) {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    String a = IDataUtil.getString(c, \"a\"), b = IDataUtil.getString(c, \"b\");\n"
			+ "    if (a == null || b == null) throw new RuntimeException(\"a or b missing\");\n"
			+ "    IDataUtil.put(c, \"product\", String.valueOf(Integer.parseInt(a) * Integer.parseInt(b)));\n"
			+ "  }\n"
			// message-style service: answers with the text of the request's body
			+ "  public static final void echo(IData pipeline) throws Exception {\n"
			+ "    IDataCursor c = pipeline.getCursor();\n"
			+ "    javax.xml.soap.SOAPMessage req = (javax.xml.soap.SOAPMessage) IDataUtil.get(c, \"soapRequestData\");\n"
			+ "    javax.xml.soap.SOAPMessage resp = (javax.xml.soap.SOAPMessage) IDataUtil.get(c, \"soapResponseData\");\n"
			+ "    String text = req.getSOAPBody().getTextContent().trim();\n"
			+ "    if (text.equals(\"fail\")) throw new RuntimeException(\"echo refused\");\n"
			+ "    resp.getSOAPBody().addBodyElement(resp.getSOAPPart().getEnvelope().createName(\"echoResponse\", \"e\", \"urn:echo\")).addTextNode(text);\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * Its soapAction urn:add is the operation's soapAction in descriptor and the SOAPAction that
	 * soap() sends. The address carries no port, yet the provider test expects the served WSDL to
	 * name the server's own port.
	 */
	private static final String WSDL = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:shop\" targetNamespace=\"urn:shop\" name=\"Shop\">"
			+ "<types><xsd:schema targetNamespace=\"urn:shop\">"
			+ "<xsd:element name=\"add\"><xsd:complexType><xsd:sequence><xsd:element name=\"a\" type=\"xsd:string\"/><xsd:element name=\"b\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name=\"addResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"sum\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "</xsd:schema></types>"
			+ "<message name=\"addIn\"><part name=\"parameters\" element=\"tns:add\"/></message>"
			+ "<message name=\"addOut\"><part name=\"parameters\" element=\"tns:addResponse\"/></message>"
			+ "<portType name=\"ShopPortType\"><operation name=\"add\"><input message=\"tns:addIn\"/><output message=\"tns:addOut\"/></operation></portType>"
			+ "<binding name=\"ShopBinding\" type=\"tns:ShopPortType\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
			+ "<operation name=\"add\"><soap:operation soapAction=\"urn:add\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>"
			+ "<service name=\"Shop\"><port name=\"ShopPort\" binding=\"tns:ShopBinding\"><soap:address location=\"http://localhost/ws/wstest.ws:Shop\"/></port></service>"
			+ "</definitions>";

	/** The WSDL of an RPC descriptor: mul(a, b) returns product; %1$s is the soap:body of input and output. */
	private static final String CALC_WSDL = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:calc\" targetNamespace=\"urn:calc\" name=\"Calc\">"
			+ "<message name=\"mulIn\"><part name=\"a\" type=\"xsd:string\"/><part name=\"b\" type=\"xsd:string\"/></message>"
			+ "<message name=\"mulOut\"><part name=\"product\" type=\"xsd:string\"/></message>"
			+ "<portType name=\"ShopPortType\"><operation name=\"mul\"><input message=\"tns:mulIn\"/><output message=\"tns:mulOut\"/></operation></portType>"
			+ "<binding name=\"ShopBinding\" type=\"tns:ShopPortType\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
			+ "<operation name=\"mul\"><soap:operation soapAction=\"urn:mul\"/><input>%1$s</input><output>%1$s</output></operation></binding>"
			+ "<service name=\"Calc\"><port name=\"ShopPort\" binding=\"tns:ShopBinding\"><soap:address location=\"http://localhost/ws/wstest.ws:Calc\"/></port></service>"
			+ "</definitions>";

	/**
	 * 7 times 6 gives the product 42 the RPC test looks for. The mul wrapper is in urn:calc, the
	 * targetNamespace calc sets.
	 */
	private static final String MUL = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:c=\"urn:calc\">"
			+ "<soapenv:Body><c:mul><a>7</a><b>6</b></c:mul></soapenv:Body></soapenv:Envelope>";

	/**
	 * 2 plus 3 gives the sum 5. a and b carry no namespace, as the request record declares them.
	 */
	private static final String ADD = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"urn:shop\">"
			+ "<soapenv:Body><s:add><a>2</a><b>3</b></s:add></soapenv:Body></soapenv:Envelope>";

	@TempDir
	static Path dir;

	/**
	 * Chosen before any node is written, because the consumer descriptors embed it in their port
	 * addresses.
	 */
	static int port;
	static Process server;
	static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * A scalar field (field_dim "0") in the node.ndf form.
	 */
	static Values field(String name, String type) {
		Values v = new Values();
		v.put("node_type", "field");
		v.put("field_name", name);
		v.put("field_type", type);
		v.put("field_dim", "0");
		return v;
	}

	/**
	 * Built on field, then node_type is overwritten so the entry becomes a record holding the
	 * nested fields.
	 */
	static Values record(String name, Values... fields) {
		Values v = field(name, "record");
		v.put("node_type", "record");
		v.put("rec_fields", fields);
		return v;
	}

	/**
	 * A Java service node. A null sig leaves it without a signature, as echo and mul are.
	 */
	static Values service(Values sig) {
		Values v = new Values();
		v.put("node_type", "service");
		v.put("svc_type", "java");
		v.put("svc_subtype", "default");
		if (sig != null)
			v.put("svc_sig", sig);
		return v;
	}

	/** A descriptor with one document/literal binder whose operation add runs the service given. */
	static Values descriptor(String version, boolean inbound, String svc, String portAddress) {
		Values op = new Values();
		op.put("operationName", "add");
		op.put("soapAction", "urn:add");
		op.put("serviceName", svc);
		Values body = new Values();
		// The request body nests add under body, so the document element is add holding a and b,
		// as tns:add does in the WSDL.
		body.put("record", record("body", record("add", field("a", "string"), field("b", "string"))));
		Values request = new Values();
		request.put("body", body);
		op.put("request", request);
		body = new Values();
		// The reply is shaped by this record, addResponse/sum, which the tests check instead of
		// the request's fields.
		body.put("record", record("body", record("addResponse", field("sum", "string"))));
		Values response = new Values();
		response.put("body", body);
		op.put("response", response);
		Values b = new Values();
		b.put("binderName", "ShopBinder");
		b.put("bindingName", "ShopBinding");
		b.put("bindingStyle", "document");
		b.put("bindingUse", "literal");
		b.put("portName", "ShopPort");
		b.put("portTypeName", "ShopPortType");
		b.put("soapProtocol", "SOAP 1.1 Protocol");
		// Set only for consumers. A provider's address comes from the server, as the WSDL check
		// shows.
		if (portAddress != null)
			b.put("portAddress", portAddress);
		b.put("operations", new Values[] { op });
		Values w = new Values();
		w.put("node_type", "webServiceDescriptor");
		// Stored as the text "true" or "false"; the UsernameToken loop compares it to "true" to
		// pick the node's name.
		w.put("inbound", String.valueOf(inbound));
		w.put("wsdVersion", version);
		w.put("targetNamespace", "urn:shop");
		w.put("binders", new Values[] { b });
		Values src = new Values();
		src.put("location", "shop.wsdl");
		src.put("content", WSDL);
		w.put("wsdlSources", new Values[] { src });
		return w;
	}

	/** A descriptor with one RPC binder of the use given whose operation mul runs wstest.shop:mul. */
	static Values calc(boolean inbound, String use, String portAddress) {
		// Built on the document descriptor, then overwritten. Consumers get no serviceName.
		Values w = descriptor("9.0", inbound, inbound ? "wstest.shop:mul" : null, portAddress);
		w.put("targetNamespace", "urn:calc");
		Values b = ((Values[]) w.get("binders"))[0];
		b.put("bindingStyle", "rpc");
		b.put("bindingUse", use);
		Values op = ((Values[]) b.get("operations"))[0];
		op.put("operationName", "mul");
		op.put("soapAction", "urn:mul");
		((Values) ((Values) op.get("request")).get("body")).put("record", record("body", field("a", "string"), field("b", "string")));
		((Values) ((Values) op.get("response")).get("body")).put("record", record("body", field("product", "string")));
		String body = "<soap:body use=\"" + use + "\" namespace=\"urn:calc\"" + (use.equals("encoded")
				? " encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>" : "/>");
		((Values[]) w.get("wsdlSources"))[0].put("content", String.format(CALC_WSDL, body));
		return w;
	}

	/**
	 * The path's folders form the node's name: wstest/ws/Shop is the descriptor the tests call as
	 * wstest.ws:Shop.
	 */
	static void node(Path pkg, String path, Values v) throws IOException {
		Path f = pkg.resolve("ns/" + path + "/node.ndf");
		Files.createDirectories(f.getParent());
		new XMLCoder(true).writeToFile(f.toFile(), v);
	}

	@BeforeAll
	static void startServer() throws Exception {
		port = SubsystemHome.freePort();
		Path home = dir.resolve("home");
		SubsystemHome.copyTemplate(home);
		Path pkg = SubsystemHome.writePackage(home, "WsTest", "wstest.shop", SOURCE);
		Values sig = new Values();
		sig.put("sig_in", record("in", field("a", "string"), field("b", "string")));
		sig.put("sig_out", record("out", field("sum", "string")));
		// Only add gets a signature, and /soap/rpc must reply with just its output field, sum.
		node(pkg, "wstest/shop/add", service(sig));
		node(pkg, "wstest/shop/echo", service(null));
		node(pkg, "wstest/shop/mul", service(null));
		node(pkg, "wstest/ws/Shop", descriptor("9.0", true, "wstest.shop:add", null));
		node(pkg, "wstest/ws/Old", descriptor("6.5", true, "wstest.shop:echo", null));
		node(pkg, "wstest/ws/ShopClient", descriptor("9.0", false, null, "http://localhost:" + port + "/ws/wstest.ws:Shop"));
		// A 7.1 consumer of the same provider, used by the pre-8.2 fault test.
		node(pkg, "wstest/ws/ShopClient71", descriptor("7.1", false, null, "http://localhost:" + port + "/ws/wstest.ws:Shop"));
		Values robust = descriptor("9.0", false, null, "http://localhost:" + port + "/ws/wstest.ws:Shop");
		((Values[]) ((Values[]) robust.get("binders"))[0].get("operations"))[0].put("mep", "http://www.w3.org/ns/wsdl/robust-in-only");
		node(pkg, "wstest/ws/ShopClientRobust", robust);
		// a provider and its consumer with a UsernameToken policy
		for (Values ut : new Values[] { descriptor("9.0", true, "wstest.shop:add", null),
				descriptor("9.0", false, null, "http://localhost:" + port + "/ws/wstest.ws:ShopUT") }) {
			// The policy file this id refers to is written under config/wss/policies below, before
			// the server starts.
			ut.put("policyIds", new String[] { "UsernameTokenPolicy" });
			node(pkg, "wstest/ws/ShopUT" + (ut.getString("inbound").equals("true") ? "" : "Client"), ut);
		}
		// RPC providers, literal and encoded, and a consumer of the literal one
		node(pkg, "wstest/ws/Calc", calc(true, "literal", null));
		node(pkg, "wstest/ws/CalcEnc", calc(true, "encoded", null));
		node(pkg, "wstest/ws/CalcClient", calc(false, "literal", "http://localhost:" + port + "/ws/wstest.ws:Calc"));
		// the literal RPC provider admits only Administrators
		Values acl = new Values();
		// Keyed by descriptor name; the value is the ACL allowed to call it.
		acl.put("wstest.ws:Calc", "Administrators");
		new XMLCoder(true).writeToFile(home.resolve("config/aclmap_sm.cnf").toFile(), acl);
		Files.createDirectories(home.resolve("config/wss/policies"));
		Files.writeString(home.resolve("config/wss/policies/ut.policy"), WebServiceModulesTest.UT_POLICY);
		// Started last, after every node and config file is in place in home.
		server = SubsystemHome.startMain(home, port);
	}

	@AfterAll
	static void stopServer() throws Exception {
		SubsystemHome.stopMain(server);
	}

	/**
	 * Every request carries Administrator's basic credentials. headers are name/value pairs, and
	 * an odd count throws; setHeader replaces, so a pair can override that Authorization. A null
	 * body sends a GET with no Content-Type.
	 */
	static HttpResponse<String> send(String path, String contentType, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(new URI("http://localhost:" + port + path))
				.timeout(java.time.Duration.ofSeconds(60))
				.header("Authorization", SubsystemHome.basic("Administrator:manage"));
		for (int i = 0; i < headers.length; i += 2)
			b.setHeader(headers[i], headers[i + 1]);
		if (body == null)
			b.GET();
		else
			b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> soap(String path, String envelope) throws Exception {
		// The SOAPAction is always the quoted urn:add, also for the Old descriptor.
		return send(path, "text/xml; charset=UTF-8", envelope, "SOAPAction", "\"urn:add\"");
	}

	@Test
	void providerAnswersADocumentLiteralCallAndGivesItsWsdlByName() throws Exception {
		HttpResponse<String> r = soap("/ws/wstest.ws:Shop", ADD);
		assertEquals(200, r.statusCode(), r.body());
		// the reply holds what the response record declares, not the request's add
		assertTrue(r.body().contains("<addResponse><sum>5</sum></addResponse>") && !r.body().contains("<a>2</a>"), r.body());

		r = send("/ws/wstest.ws:Shop?wsdl", null, null);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("ShopPortType"), r.body());
		// the address that the WSDL gives is the one a client calls
		assertTrue(r.body().contains("location=\"http://localhost:" + port + "/ws/wstest.ws:Shop\""), r.body());
	}

	@Test
	void rpcCallsAndRepliesHaveTheOperationsWrapperElements() throws Exception {
		// the reply of each RPC provider, literal and encoded, over /ws and /oldws
		for (String path : new String[] { "/ws/wstest.ws:Calc", "/ws/wstest.ws:CalcEnc", "/oldws/wstest.ws:Calc", "/oldws/wstest.ws:CalcEnc" }) {
			// The SOAPAction matches CALC_WSDL's urn:mul.
			HttpResponse<String> r = send(path, "text/xml; charset=UTF-8", MUL, "SOAPAction", "\"urn:mul\"");
			assertEquals(200, r.statusCode(), path + ": " + r.body());
			assertTrue(r.body().contains("<ser-root:mulResponse xmlns:ser-root=\"urn:calc\"") && r.body().contains("<product>42</product></ser-root:mulResponse>"),
					path + ": " + r.body());
		}
		// the consumer's call is wrapped in mul, so the provider finds a and b
		HttpResponse<String> r = send("/invoke/pub.client:soapClient", "application/json", "{\"wsdName\":\"wstest.ws:CalcClient\",\"wsdOperationName\":\"mul\","
				+ "\"a\":\"7\",\"b\":\"6\",\"auth\":{\"transport\":{\"type\":\"Basic\",\"user\":\"Administrator\",\"pass\":\"manage\"}}}", "Accept", "application/json");
		assertTrue(r.body().contains("\"product\":\"42\""), r.body());
	}

	@Test
	void oldStyleDescriptorsAnswerOnWsAndOldws() throws Exception {
		// Old's WSDL on both paths, plus a 9.0 descriptor served over /oldws.
		for (String path : new String[] { "/ws/wstest.ws:Old", "/oldws/wstest.ws:Old", "/oldws/wstest.ws:Shop" }) {
			HttpResponse<String> r = send(path + "?wsdl", null, null);
			assertEquals(200, r.statusCode(), path + ": " + r.body());
			assertTrue(r.body().contains("ShopPortType"), r.body());
		}
		String echo = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<m:msg xmlns:m=\"urn:m\">%s</m:msg></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		HttpResponse<String> r = soap("/ws/wstest.ws:Old", String.format(echo, "hi"));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<e:echoResponse xmlns:e=\"urn:echo\">hi</e:echoResponse>"), r.body());

		// a document operation over /oldws: the body decoded by the request record, the reply encoded by the response record
		r = soap("/oldws/wstest.ws:Shop", ADD);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<sum>5</sum></addResponse>") && !r.body().contains("<a>2</a>"), r.body());

		// a failing service answers with a SOAP fault that carries its error
		r = soap("/oldws/wstest.ws:Old", String.format(echo, "fail"));
		// A SOAP fault comes back with status 500.
		assertEquals(500, r.statusCode(), r.body());
		assertTrue(r.body().contains("<faultcode>SOAP-ENV:Server</faultcode>") && r.body().contains("echo refused"), r.body());
	}

	@Test
	void oldwsRefusesWhatWsRefusesByTheDescriptorsAcl() throws Exception {
		// /ws refuses a developer the descriptor that admits only Administrators (ISS.0088.9036), and so does /oldws
		// (one call: without a licence key the server holds two sessions of users other than administrators)
		HttpResponse<String> r = send("/oldws/wstest.ws:Calc", "text/xml", MUL, "SOAPAction", "\"urn:mul\"",
				"Authorization", SubsystemHome.basic("Developer:isdev"));
		assertEquals(401, r.statusCode(), r.body());
	}

	@Test
	void soapProcessorsRunTheServiceTheBodyNames() throws Exception {
		// The body element's namespace wstest.shop and local name add name the service
		// wstest.shop:add. a and b sit at the top, so add takes its non-document branch: 4+5 gives
		// 9.
		HttpResponse<String> r = send("/soap/rpc", "text/xml", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body><ns:add xmlns:ns=\"wstest.shop\"><a>4</a><b>5</b></ns:add></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("addResponse xmlns:ser-root=\"wstest.shop\"") && r.body().contains("<sum>9</sum>"), r.body());
		assertFalse(r.body().contains("<a>4</a>"), r.body()); // only the output signature's sum

		// Runs echo, which reads the request body's text, "hello".
		r = send("/soap/default", "text/xml", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Body><ns:echo xmlns:ns=\"wstest.shop\">hello</ns:echo></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<e:echoResponse xmlns:e=\"urn:echo\">hello</e:echoResponse>"), r.body());
	}

	@Test
	void consumerCallsTheProviderOnTheSameServer() throws Exception {
		// %s is where auth goes; an empty string gives a call without credentials. 2+5 gives 7.
		String call = "{\"wsdName\":\"wstest.ws:ShopClient\",\"wsdOperationName\":\"add\",\"add\":{\"a\":\"2\",\"b\":\"5\"}%s}";
		String auth = ",\"auth\":{\"transport\":{\"type\":\"Basic\",\"user\":\"Administrator\",\"pass\":\"manage\"}}";
		HttpResponse<String> r = send("/invoke/pub.client:soapClient", "application/json", String.format(call, auth), "Accept", "application/json");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"addResponse\":{\"sum\":\"7\"}"), r.body());
		assertTrue(r.body().contains("\"status\":\"200\"") && r.body().contains("\"Content-Type\":"), r.body());

		// the provider refuses a call without credentials: its fault is the consumer's output
		r = send("/invoke/pub.client:soapClient", "application/json", String.format(call, ""), "Accept", "application/json");
		// Still 200, since the provider's fault comes back as the consumer's output.
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"fault\":") && r.body().contains("Access to web service descriptor wstest.ws:Shop is denied"), r.body());

		// a UsernameToken policy: the consumer sends the token of auth/message, checked by the provider
		call = "{\"wsdName\":\"wstest.ws:ShopUTClient\",\"wsdOperationName\":\"add\",\"add\":{\"a\":\"2\",\"b\":\"5\"}" + auth.replace("}}", "},"
				+ "\"message\":{\"user\":\"Administrator\",\"pass\":\"%s\"}}}");
		r = send("/invoke/pub.client:soapClient", "application/json", String.format(call, "manage"), "Accept", "application/json");
		assertTrue(r.body().contains("\"addResponse\":{\"sum\":\"7\"}"), r.body());
		r = send("/invoke/pub.client:soapClient", "application/json", String.format(call, "wrong"), "Accept", "application/json");
		assertTrue(r.body().contains("\"fault\":") && r.body().contains("FailedAuthentication"), r.body());

		// the consumer's client configuration left the server's provider in place
		r = soap("/ws/wstest.ws:Shop", ADD);
		assertTrue(r.body().contains("<sum>5</sum>"), r.body());
	}

	@Test
	void aPre82ConsumerGivesTheFaultsReasonAsFaultstring() throws Exception {
		// a = "x" makes Integer.parseInt in add throw NumberFormatException, whose message starts
		// "For input string". The 7.1 consumer shows it as faultstring under SOAP-ENV:Fault.
		HttpResponse<String> r = send("/invoke/pub.client:soapClient", "application/json",
				"{\"wsdName\":\"wstest.ws:ShopClient71\",\"wsdOperationName\":\"add\",\"add\":{\"a\":\"x\",\"b\":\"5\"},"
				+ "\"auth\":{\"transport\":{\"type\":\"Basic\",\"user\":\"Administrator\",\"pass\":\"manage\"}}}", "Accept", "application/json");
		assertTrue(java.util.regex.Pattern.compile("\"SOAP-ENV:Fault\":\\{.*\"faultstring\":\"[^\"]*For input string").matcher(r.body()).find(), r.body());
	}

	@Test
	void aRobustInOnlyConsumerTakesAReplyThatIsNoFault() throws Exception {
		// The provider answers with a normal reply, which the robust-in-only consumer takes
		// without a fault, so response is empty.
		HttpResponse<String> r = send("/invoke/pub.client:soapClient", "application/json", "{\"wsdName\":\"wstest.ws:ShopClientRobust\",\"wsdOperationName\":\"add\","
				+ "\"add\":{\"a\":\"2\",\"b\":\"5\"},\"auth\":{\"transport\":{\"type\":\"Basic\",\"user\":\"Administrator\",\"pass\":\"manage\"}}}", "Accept", "application/json");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"response\":{}"), r.body());
	}
}
