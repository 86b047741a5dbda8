package com.wm.util;

/**
 * An encoder that makes text safe for a given output context (HTML, attributes, JavaScript, CSS,
 * URLs, XML, XPath, LDAP filters and distinguished names).
 */
public interface ITemplateEncoder
{
    public String encodeForHTML(String s);

    public String encodeForHTMLAttribute(String s);

    public String encodeForJavaScript(String s);

    public String encodeForCSS(String s);

    public String encodeForURL(String s);

    public String encodeForXML(String s);

    public String encodeForXMLAttribute(String s);

    public String encodeForXPath(String s);

    public String encodeForLDAP(String s);

    public String encodeForDN(String s);

    /**
     * For text in one context nested inside another. The name gives the order in which the two
     * encodings apply.
     */
    public String encodeForHTMLThenJavaScript(String s);

    public String encodeForURLThenJavaScript(String s);

    public String encodeForDoubleJavaScript(String s);
}
