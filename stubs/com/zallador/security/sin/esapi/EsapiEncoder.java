package com.zallador.security.sin.esapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.owasp.esapi.codecs.CSSCodec;
import org.owasp.esapi.codecs.HTMLEntityCodec;
import org.owasp.esapi.codecs.JavaScriptCodec;
import org.owasp.esapi.codecs.XMLEntityCodec;

/**
 * Stand-in for the security framework's encoder service, handing on to the OWASP
 * ESAPI codecs (used directly, so no ESAPI configuration is needed), with the
 * immune characters of ESAPI's reference encoder. Null input gives null.
 */
public class EsapiEncoder implements IEncoder
{
    private static final char[] IMMUNE_HTML = { ',', '.', '-', '_', ' ' };
    private static final char[] IMMUNE_HTMLATTR = { ',', '.', '-', '_' };
    private static final char[] IMMUNE_CSS = {};
    private static final char[] IMMUNE_JAVASCRIPT = { ',', '.', '_' };
    private static final char[] IMMUNE_XML = { ',', '.', '-', '_', ' ' };
    private static final char[] IMMUNE_XMLATTR = { ',', '.', '-', '_' };
    private static final char[] IMMUNE_XPATH = { ',', '.', '-', '_', ' ' };

    private final HTMLEntityCodec html = new HTMLEntityCodec();
    private final XMLEntityCodec xml = new XMLEntityCodec();
    private final JavaScriptCodec js = new JavaScriptCodec();
    private final CSSCodec css = new CSSCodec();

    public String encodeForHTML(String input)
    {
        return input == null ? null : html.encode(IMMUNE_HTML, input);
    }

    public String encodeForHTMLAttribute(String input)
    {
        return input == null ? null : html.encode(IMMUNE_HTMLATTR, input);
    }

    public String encodeForJavaScript(String input)
    {
        return input == null ? null : js.encode(IMMUNE_JAVASCRIPT, input);
    }

    public String encodeForCSS(String input)
    {
        return input == null ? null : css.encode(IMMUNE_CSS, input);
    }

    public String encodeForURL(String input)
    {
        if (input == null) {
            return null;
        }
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encodeForXML(String input)
    {
        return input == null ? null : xml.encode(IMMUNE_XML, input);
    }

    public String encodeForXMLAttribute(String input)
    {
        return input == null ? null : xml.encode(IMMUNE_XMLATTR, input);
    }

    public String encodeForXPath(String input)
    {
        return input == null ? null : html.encode(IMMUNE_XPATH, input);
    }

    /** Escapes an LDAP search filter value (RFC 4515). */
    public String encodeForLDAP(String input)
    {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes a distinguished name value (RFC 4514). */
    public String encodeForDN(String input)
    {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (input.length() > 0 && (input.charAt(0) == ' ' || input.charAt(0) == '#')) {
            sb.append('\\');
        }
        for (char c : input.toCharArray()) {
            switch (c) {
            case '\\':
            case ',':
            case '+':
            case '"':
            case '<':
            case '>':
            case ';':
                sb.append('\\').append(c);
                break;
            default:
                sb.append(c);
            }
        }
        if (input.length() > 1 && input.charAt(input.length() - 1) == ' ') {
            sb.insert(sb.length() - 1, '\\');
        }
        return sb.toString();
    }
}
