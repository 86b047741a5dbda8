/*
 * Resolves a SAML 1.x artifact into an assertion by sending an artifact request over the SOAP
 * binding to a resolver endpoint. It then reads the login name from the assertion's first
 * authentication statement. getLoginName(String) chains the steps: endpoint lookup,
 * getSamlResponse, getSamlAssertion, then getLoginName(SAMLAssertion). During the send, the
 * JVM-wide default HTTPS hostname verifier is swapped for a verifier driven by a server property
 * and restored afterwards, all under a class-level lock. The class also prints an assertion's
 * subject and authentication method and compares two X.509 certificates.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLBinding;
import org.opensaml.SAMLBindingFactory;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.opensaml.artifact.SAMLArtifactType0001;

/**
 * SAML utilities for resolving artifacts and reading assertions.
 *
 */

public class SamlUtils {

    public static final String SAMLART_STRING = new String("SAMLart");
    public static final String SAML_ENDPOINT_PROP = "watt.server.auth.samlResolver";
    private static int requestID = 1;

    private static String getEndPoint() {
        // The resolver URL comes from the watt.server.auth.samlResolver system property and falls
        // back to a local default when that property is unset.
        return System.getProperty(SAML_ENDPOINT_PROP, "http://localhost:8585/services/SAML");
    }

    public static String getLoginName(String samlArtifact) throws Exception {
    	SAMLAssertion assertion = getSamlAssertion(getEndPoint(), samlArtifact);
      return getLoginName(assertion);
    }
    
    public static SAMLAssertion getSamlAssertion(String securityProviderEndpoint, String samlArtifact) throws Exception{
    	
    	SAMLResponse samlResponse = getSamlResponse(securityProviderEndpoint, samlArtifact);
        return getSamlAssertion(samlResponse);
    }

 
    @SuppressWarnings("unchecked")
	public static SAMLAssertion getSamlAssertion(SAMLResponse samlResponse) {
        SAMLAssertion samlAssertion = null;
        // Returns the first assertion in the response, or null when the response holds none; later
        // assertions are ignored.
        for (Iterator iterator = samlResponse.getAssertions(); iterator.hasNext();) {
            samlAssertion = (SAMLAssertion) iterator.next();
            break;
        }
        return samlAssertion;
    }


    public static SAMLResponse getSamlResponse(String securityProviderEndpoint, String samlArtifactString) throws Exception {
        SAMLResponse samlResponse = null;
        try {
            // The type code read from the artifact selects the parser, so each artifact type is
            // parsed by its own parser.
            Artifact.TypeCode tc = SAMLArtifact.getTypeCode(samlArtifactString);
            Artifact samlArtifact = null;
            Artifact.Parser sap = tc.getParser();
            samlArtifact = sap.parse(samlArtifactString);
            SAMLRequest samlRequest = new SAMLRequest();
            // Only type 0001 artifacts get a request ID and minor version 1. The ID has the form
            // Request followed by a static counter that rises by one per such request, for example
            // Request1 and then Request2.
            if (samlArtifact instanceof SAMLArtifactType0001) {
                samlRequest.setId("Request" + Integer.toString(requestID++));
                samlRequest.setMinorVersion(1);
            }
            samlRequest.addArtifact(samlArtifact);

            SAMLBinding soapBinding = SAMLBindingFactory.getInstance("urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding");
//  set the hostname verifier for Default HttpsURLConnection
            synchronized (SamlUtils.class) {
                // The lock stops two concurrent resolutions from interleaving, where one could
                // save the other's custom verifier as the default and later restore it.
                HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                HttpsURLConnection.setDefaultHostnameVerifier(customVerifier);
                try {
                    samlResponse = soapBinding.send(securityProviderEndpoint, samlRequest);
                } finally {
                    // The previous JVM default is restored in finally, so it comes back even when
                    // send throws.
                    HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
                }
            }

        } catch (Throwable t) {
            // Every failure, Errors included, is rethrown wrapped in a checked Exception.
            throw new Exception(t);
        }
        return samlResponse;
    }
    /**
     * Custom verifier.<br>
     */
    static private HostnameVerifier customVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            // The property value decides the check: with true, a session whose certificate does
            // not match the host is rejected; with log, the mismatch is only written as a debug
            // entry and the session is accepted.
            String checkHostName = Config.getProperty("false", "watt.net.ssl.client.hostnameverification");
            if ("true".equals(checkHostName) || "log".equals(checkHostName)) {
                //SSL Hostname Verification enabled. Certificate CN field or SubjectAlternativeName will be verified against the 'hostname'.
                HostnameVerifier iaikVerifier = IaikSecureSocket.getIaikHostnameVerifier();
                if (!iaikVerifier.verify(hostname, session)) {
                    JournalLogger.logDebugPlus(1, 22, 47, hostname);
                    if ("true".equals(checkHostName))
                        return false; //hostname verification failed.
                }
            }

            return true;
        }
    };//customVerifier

    public static String getLoginName(SAMLAssertion samlAssertion) throws Exception {
        String loginName = null;
        if (samlAssertion.getId() != null) {
            // The cast assumes the first statement is an authentication statement; any other
            // statement type throws ClassCastException.
            SAMLAuthenticationStatement samlStatement = (SAMLAuthenticationStatement) samlAssertion.getStatements().next();
            // a SAML Assertion may have more than one AuthenticationStatement; we only need the first one

            SAMLNameIdentifier nameId = samlStatement.getSubject().getNameIdentifier();
            loginName = nameId.getName();
        } // samlAssertion.id != null
        // An assertion without an ID, or a name identifier without a name, ends here as an
        // exception, so callers never receive a null login name.
        if (loginName == null) {
            throw new Exception("Failed to extract user from SAML assertion");
        }
        
        return loginName;
    }

    private static String getUid(String loginName)  {
        if (loginName == null || loginName.length() == 0) {
            return null;
        }
        // Takes the text between a four-character prefix and the first comma
        int index = loginName.indexOf(',');

        return loginName.substring(4, index);
    }

    public static void displayAssertion(PrintWriter outWriter, SAMLAssertion samlAssertion) throws Exception {
        // Prints only the first statement's subject name and authentication method, and like
        // getLoginName reads that statement as an authentication statement.
        SAMLAuthenticationStatement samlStatement = (SAMLAuthenticationStatement) samlAssertion.getStatements().next();
        outWriter.println("Valid Assertion::\n" + "\tLogin m_name: " + samlStatement.getSubject().getNameIdentifier().getName());
        outWriter.println("\n\tAuthentication Method: " + samlStatement.getAuthMethod());
    }

    /**
     * Treats two certificates as equal when the issuer DN text, the subject DN text and the serial
     * number all match. Encoded bytes and keys are not compared, and a null on either side gives
     * false.
     */
    public static boolean compareCerts(X509Certificate cert1, X509Certificate cert2) throws Exception {
        if (cert1 == null || cert2 == null) {
            return false;
        }
        if (!cert1.getIssuerDN().toString().equals(cert2.getIssuerDN().toString())) {
            return false;
        }
        if (!cert1.getSubjectDN().toString().equals(cert2.getSubjectDN().toString())) {
            return false;
        }
        if (!cert1.getSerialNumber().equals(cert2.getSerialNumber())) {
            return false;
        }
        return true;
    }

}
