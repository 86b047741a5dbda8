package com.zallador.security.sin.esapi;

/**
 * Stand-in for the interface of the security framework's output encoder, found as
 * an OSGi service; EsapiEncoder implements it over the OWASP ESAPI codecs.
 */
public interface IEncoder
{
    String encodeForHTML(String input);

    String encodeForHTMLAttribute(String input);

    String encodeForJavaScript(String input);

    String encodeForCSS(String input);

    String encodeForURL(String input);

    String encodeForXML(String input);

    String encodeForXMLAttribute(String input);

    String encodeForXPath(String input);

    String encodeForLDAP(String input);

    String encodeForDN(String input);
}
