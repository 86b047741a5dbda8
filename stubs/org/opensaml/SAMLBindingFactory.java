package org.opensaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the OpenSAML 1.x binding factory. It has the SAML 1.x SOAP binding
 * over HTTP(S): the request goes in a SOAP 1.1 envelope by POST, and the response
 * is read out of the SOAP answer.
 */
public final class SAMLBindingFactory
{
    public static final String SOAP = "urn:oasis:names:tc:SAML:1.0:bindings:SOAP-binding";

    private SAMLBindingFactory()
    {
    }

    /** @throws SAMLException for a binding other than the SOAP binding */
    public static SAMLBinding getInstance(String binding) throws SAMLException
    {
        if (!SOAP.equals(binding)) {
            throw new SAMLException("Unsupported SAML binding: " + binding);
        }
        return new SAMLBinding() {
            public SAMLResponse send(String endpoint, SAMLRequest request) throws SAMLException
            {
                return sendSoap(endpoint, request);
            }
        };
    }

    private static SAMLResponse sendSoap(String endpoint, SAMLRequest request) throws SAMLException
    {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + request.toXml() + "</soap:Body></soap:Envelope>";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            c.setRequestProperty("SOAPAction", "http://www.oasis-open.org/committees/security");
            byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) {
                throw new SAMLException("SAML responder " + endpoint + " answered HTTP " + code);
            }
            try {
                return SAMLResponse.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SAMLException("Cannot reach SAML responder " + endpoint + ": " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
