package com.wm.app.b2b.server.auth.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.rahas.RahasData;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSUsernameTokenPrincipal;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLIssuer;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.auth.saml.SAML2TokenIssuer;
import com.wm.app.b2b.server.auth.saml.TokenIssuerConfig;
import com.wm.data.IData;
import com.wm.app.b2b.server.util.security.KeystoreProxyImpl;
import com.zallador.util.IDataMap;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

/**
 * SAML 2.0 assertion login through SamlAssertLoginModule in a JAAS context: the issuer must be a
 * trusted SAML issuer (config/security/saml), its signature must verify against the issuer's
 * certificate in a server truststore, and the assertion must be within its validity window.
 * The signing key is a throwaway one made by the JDK's keytool.
 */
class SAMLLoginTest {

	@TempDir
	static Path tmp;

	static final String IDP = "https://idp.example.test";
	static PrivateKey idpKey, strangerKey;
	static X509Certificate idpCert, strangerCert;

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), String.join(" ", cmd));
	}

	@BeforeAll
	static void start() throws Exception {
		File home = tmp.toFile();
		File stores = new File(home, "stores");
		stores.mkdirs();
		File ks = new File(stores, "idp.p12"), ts = new File(stores, "trust.p12"), cer = new File(stores, "idp.cer");
		for (String alias : new String[] { "idp", "stranger" }) {
			keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
					"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "kspass1", "-keypass", "kspass1");
		}
		keytool("-exportcert", "-alias", "idp", "-keystore", ks.getPath(), "-storepass", "kspass1", "-file", cer.getPath());
		keytool("-importcert", "-noprompt", "-alias", "idp", "-file", cer.getPath(), "-storetype", "PKCS12",
				"-keystore", ts.getPath(), "-storepass", "tspass1");
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			k.load(in, "kspass1".toCharArray());
		}
		idpKey = (PrivateKey) k.getKey("idp", "kspass1".toCharArray());
		idpCert = (X509Certificate) k.getCertificate("idp");
		strangerKey = (PrivateKey) k.getKey("stranger", "kspass1".toCharArray());
		strangerCert = (X509Certificate) k.getCertificate("stranger");

		System.setProperty("watt.server.homeDir", home.getAbsolutePath());
		Server.setResources(new Resources(home.getAbsolutePath(), true));
		Server.loadConfiguration();
		// the truststore holding the issuer's certificate, as the keystore admin pages save it
		File cnf = new File(Server.getConfDir(), "security/keystore/keystore.cnf");
		cnf.getParentFile().mkdirs();
		IDataMap trust = new IDataMap();
		trust.put("name", "idpTrust");
		trust.put("location", ts.getPath());
		trust.put("type", "PKCS12");
		trust.put("passwordHandle", "wm.is.admin.truststore.idpTrust");
		IDataMap all = new IDataMap();
		IDataMap keys = new IDataMap();
		keys.put("name", "idpKeys");
		keys.put("location", ks.getPath());
		keys.put("type", "PKCS12");
		keys.put("passwordHandle", "wm.is.admin.keystore.idpKeys");
		all.put("keyStores", new IData[] { keys.getIData() });
		all.put("trustStores", new IData[] { trust.getIData() });
		new IDataXMLCoder().writeToFile(cnf, all.getIData());
		new File(Server.getConfDir(), "security/saml").mkdirs();
		// the token service signs with the issuer's key, as config/security/saml/esb_sts.xml names it
		new IDataXMLCoder().writeToFile(new File(Server.getConfDir(), "security/saml/esb_sts.xml"),
				new TokenIssuerConfig(IDP, "idpKeys", "idp", 300).getIData());
		// a JAAS context with the SAML module, as an administrator adds it to config/is_jaas.cnf
		File jaas = new File(Server.getConfDir(), "is_jaas.cnf");
		Files.writeString(jaas.toPath(), "WSS_Message_IS {\n"
				+ "    com.wm.app.b2b.server.auth.jaas.SamlAssertLoginModule requisite verifySignature=\"true\";\n};\n"
				+ "SAML_Unset {\n    com.wm.app.b2b.server.auth.jaas.SamlAssertLoginModule requisite;\n};\n");
		OutboundPasswordAdministrator.init();
		OutboundPasswordManager.storePassword("wm.is.admin.truststore.idpTrust", new WmSecureString("tspass1"));
		OutboundPasswordManager.storePassword("wm.is.admin.keystore.idpKeys", new WmSecureString("kspass1"));
		KeystoreProxyImpl.init();
		UserManager.init();
		System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
		User u = UserManager.addUser("gina");
		u.setEnabled(true);
		SAMLIssuerUtil.addIssuer(new SAMLIssuer(IDP, "idpTrust", "idp", 0).getIData());
		DefaultBootstrap.bootstrap();
	}

	@SuppressWarnings("unchecked")
	static <T extends XMLObject> T build(QName name) {
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	/** A bearer assertion for the user, valid from..to (minutes from now), signed with the key (or not). */
	static Assertion assertion(String issuer, String user, int from, int to, PrivateKey key, X509Certificate cert) throws Exception {
		Assertion a = build(Assertion.DEFAULT_ELEMENT_NAME);
		a.setID("_" + Long.toHexString(System.nanoTime()));
		a.setVersion(SAMLVersion.VERSION_20);
		a.setIssueInstant(new DateTime());
		Issuer is = build(Issuer.DEFAULT_ELEMENT_NAME);
		is.setValue(issuer);
		a.setIssuer(is);
		Subject s = build(Subject.DEFAULT_ELEMENT_NAME);
		NameID n = build(NameID.DEFAULT_ELEMENT_NAME);
		n.setValue(user);
		s.setNameID(n);
		SubjectConfirmation sc = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		sc.setMethod(SubjectConfirmation.METHOD_BEARER);
		s.getSubjectConfirmations().add(sc);
		a.setSubject(s);
		Conditions c = build(Conditions.DEFAULT_ELEMENT_NAME);
		c.setNotBefore(new DateTime().plusMinutes(from));
		c.setNotOnOrAfter(new DateTime().plusMinutes(to));
		a.setConditions(c);
		Signature sig = null;
		if (key != null) {
			BasicX509Credential cred = new BasicX509Credential();
			cred.setEntityCertificate(cert);
			cred.setPrivateKey(key);
			sig = build(Signature.DEFAULT_ELEMENT_NAME);
			sig.setSigningCredential(cred);
			sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
			sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			a.setSignature(sig);
		}
		Configuration.getMarshallerFactory().getMarshaller(a).marshall(a);
		if (sig != null) {
			Signer.signObject(sig);
		}
		return a;
	}

	static User login(Assertion a) throws Exception {
		return login(XMLHelper.nodeToString(a.getDOM()));
	}

	/** Logs in with the assertion as received: parsed from its XML text. */
	static User login(String xml) throws Exception {
		BasicParserPool pool = new BasicParserPool();
		pool.setNamespaceAware(true);
		Element e = pool.parse(new StringReader(xml)).getDocumentElement();
		XMLObject received = Configuration.getUnmarshallerFactory().getUnmarshaller(e).unmarshall(e);
		ISCredentials cred = new ISCredentials();
		cred.setSamlAssertion(received);
		return AuthenticationManager.authenticate_JAAS(cred, null, null, AuthenticationManager.IS_MSG_LOGIN_CONTEXT);
	}

	@Test
	void signedAssertionOfATrustedIssuerLogsInItsSubject() throws Exception {
		assertEquals("gina", login(assertion(IDP, "gina", -1, 5, idpKey, idpCert)).getName());
		// a subject the server doesn't know is the Default user
		assertEquals(UserManager.getDefaultUser().getName(), login(assertion(IDP, "stranger", -1, 5, idpKey, idpCert)).getName());
	}

	@Test
	void untrustedUnsignedForgedOrExpiredAssertionsAreRefused() throws Exception {
		assertThrows(AccessException.class, () -> login(assertion("https://other.test", "gina", -1, 5, idpKey, idpCert)));
		assertThrows(AccessException.class, () -> login(assertion(IDP, "gina", -1, 5, null, null)));
		assertThrows(AccessException.class, () -> login(assertion(IDP, "gina", -1, 5, strangerKey, strangerCert)));
		assertThrows(AccessException.class, () -> login(assertion(IDP, "gina", -10, -1, idpKey, idpCert)));
		assertThrows(AccessException.class, () -> login(assertion(IDP, "gina", 2, 10, idpKey, idpCert)));
		// altered after signing
		String signed = XMLHelper.nodeToString(assertion(IDP, "gina", -1, 5, idpKey, idpCert).getDOM());
		assertEquals("gina", login(signed).getName());
		assertThrows(AccessException.class, () -> login(signed.replace(">gina<", ">Administrator<")));
	}

	@Test
	void aModuleWithoutTheSignatureOptionRefusesAnUnsignedAssertion() throws Exception {
		ISCredentials cred = new ISCredentials();
		cred.setSamlAssertion(assertion(IDP, "gina", -1, 5, null, null));
		assertThrows(AccessException.class, () -> AuthenticationManager.authenticate_JAAS(cred, null, null, "SAML_Unset"));
	}

	@Test
	void theTokenServiceIssuesAssertionsOnBehalfOfAUserThatLogIn() throws Exception {
		String wst = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
		SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope env = f.getDefaultEnvelope();
		OMElement rst = f.createOMElement(new QName(wst, "RequestSecurityToken", "wst"), env.getBody());
		f.createOMElement(new QName(wst, "RequestType", "wst"), rst).setText(wst + "/Issue");
		f.createOMElement(new QName(wst, "TokenType", "wst"), rst).setText("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
		String wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		OMElement token = f.createOMElement(new QName(wsse, "UsernameToken", "wsse"),
				f.createOMElement(new QName(wst, "OnBehalfOf", "wst"), rst));
		f.createOMElement(new QName(wsse, "Username", "wsse"), token).setText("gina");
		MessageContext in = new MessageContext();
		in.setEnvelope(env);
		// the caller's checked WS-Security username token, as Rampart leaves it on the request
		WSSecurityEngineResult caller = new WSSecurityEngineResult(WSConstants.UT);
		caller.put(WSSecurityEngineResult.TAG_PRINCIPAL, new WSUsernameTokenPrincipal("Administrator", false));
		in.setProperty(WSHandlerConstants.RECV_RESULTS, List.of(new WSHandlerResult("", List.of(caller))));
		SAML2TokenIssuer issuer = new SAML2TokenIssuer();
		// Rampart's issuer class sets the parser factory when it loads; with none set, the server's
		// issuer, which sets it while it builds the assertion, leaves none set afterwards
		System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
		SOAPEnvelope answer = issuer.issue(new RahasData(in));
		assertNull(System.getProperty("javax.xml.parsers.DocumentBuilderFactory"));
		Iterator<?> found = answer.getBody().getChildrenWithLocalName("RequestSecurityTokenResponseCollection");
		OMElement issued = ((OMElement) found.next()).getFirstElement().getFirstChildWithName(new QName(wst, "RequestedSecurityToken")).getFirstElement();
		String xml = issued.toString();
		assertTrue(xml.contains("gina") && xml.contains("Signature"), xml);
		assertEquals("gina", login(xml).getName());
	}
}
