/*
 * Adapts an IEncoder obtained as an OSGi service to the ITemplateEncoder interface and registers
 * one shared instance with EncoderProxy under the name "esapi". init() must run before any encode
 * method is used, because every encode method calls the static encoder field, and a null field
 * surfaces as a caught NullPointerException. Each single encode method returns the empty string
 * when the underlying call throws, logging the exception instead of propagating it. The three
 * compound methods chain the single methods, so an empty result from the first stage becomes the
 * input of the second.
 */
package com.zallador.is.util;

import com.zallador.is.osgi.OSGiServiceHelper;
import com.zallador.security.sin.esapi.IEncoder;
import com.wm.app.b2b.server.Server;
import com.wm.util.EncoderProxy;
import com.wm.util.ITemplateEncoder;
import com.wm.util.JournalLogger;

import org.osgi.framework.ServiceReference;

/**
 * Implementation of encoder using ESAPI
 * 
 */
public class ESAPIEncoder implements ITemplateEncoder {
  /**
   * Kept alongside the service object, which is fetched through it; set only by init().
   */
  private static ServiceReference esapiEncoderServiceRef;
  /**
   * Shared by all encode methods; stays null until init() succeeds.
   */
  private static IEncoder encoder;

  public final static String ENCODER_NAME = "esapi";

  public static void init() {
    try {
    	esapiEncoderServiceRef = OSGiServiceHelper.getServiceReference(IEncoder.class
              .getName());
    	encoder = (IEncoder) OSGiServiceHelper.getService(esapiEncoderServiceRef);
      // Registration happens whenever the lookup throws nothing, so a null service still leaves
      // this instance registered with a null encoder.
      EncoderProxy.getInstance().setEncoder(ENCODER_NAME, getInstance());
    } catch (Exception e) {
      JournalLogger.logError(20, 72, new Object[] {ENCODER_NAME, e.getLocalizedMessage()});
      Server.logError(e);
    }
    // Checked after the try block so one message covers both a thrown lookup failure and a lookup
    // that simply returned null.
    if (encoder == null)
      JournalLogger.logError(21, 72, new Object[] {ENCODER_NAME});
    else
      JournalLogger.logDebug(24, 72, new Object[] {ENCODER_NAME});
  }

  /**
   * Private so that the only instance is the one created by Holder.
   */
  private ESAPIEncoder() {}

  public String encodeForHTML(String inputHtml) {
    // This default is what the caller gets if the encoder call throws, including when init() never
    // set the encoder.
    String encodedHtml = "";
    try {
      encodedHtml = encoder.encodeForHTML(inputHtml);
      JournalLogger.logDebugPlus(1, 22, 72, new Object[] {"html", inputHtml, encodedHtml});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedHtml;
  }

  public String encodeForHTMLAttribute(String inputHtmlAttr) {
    String encodedHtmlAttr = "";
    try {
      encodedHtmlAttr = encoder.encodeForHTMLAttribute(inputHtmlAttr);
      JournalLogger.logDebugPlus(2, 22, 72, new Object[] {"htmlattr", inputHtmlAttr, encodedHtmlAttr});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedHtmlAttr;
  }

  public String encodeForJavaScript(String inputJS) {
    String encodedJS = "";
    try {
      encodedJS = encoder.encodeForJavaScript(inputJS);
      JournalLogger.logDebugPlus(3, 22, 72, new Object[] {"javascript", inputJS, encodedJS});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedJS;
  }
  
  public String encodeForCSS(String inputCSS) {
    String encodedCSS = "";
    try {
      encodedCSS = encoder.encodeForCSS(inputCSS);
      JournalLogger.logDebugPlus(4, 22, 72, new Object[] {"css", inputCSS, encodedCSS});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedCSS;
  }

  public String encodeForURL(String inputURL) {
    String encodedURL = "";
    try {
      encodedURL = encoder.encodeForURL(inputURL);
      JournalLogger.logDebugPlus(5, 22, 72, new Object[] {"url", inputURL, encodedURL});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedURL;
  }

  public String encodeForXML(String inputXML) {
    String encodedXML = "";
    try {
      encodedXML = encoder.encodeForXML(inputXML);
      JournalLogger.logDebugPlus(6, 22, 72, new Object[] {"xml", inputXML, encodedXML});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedXML;
  }

  public String encodeForXMLAttribute(String inputXMLAttr) {
    String encodedXMLAttr = "";
    try {
      encodedXMLAttr = encoder.encodeForXMLAttribute(inputXMLAttr);
      JournalLogger.logDebugPlus(7, 22, 72, new Object[] {"xmlattr", inputXMLAttr, encodedXMLAttr});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedXMLAttr;
  }

  public String encodeForXPath(String inputXPath) {
    String encodedXPath = "";
    try {
      encodedXPath = encoder.encodeForXPath(inputXPath);
      JournalLogger.logDebugPlus(8, 22, 72, new Object[] {"xpath", inputXPath, encodedXPath});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedXPath;
  }

  public String encodeForLDAP(String inputQuery) {
    String encodedQuery = "";
    try {
      encodedQuery = encoder.encodeForLDAP(inputQuery);
      JournalLogger.logDebugPlus(9, 22, 72, new Object[] {"ldap_query", inputQuery, encodedQuery});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedQuery;
  }

  public String encodeForDN(String inputDN) {
    String encodedDN = "";
    try {
      encodedDN = encoder.encodeForDN(inputDN);
      JournalLogger.logDebugPlus(10, 22, 72, new Object[] {"ldap_dn", inputDN, encodedDN});
    } catch (Exception e) {
      Server.logError(e);
    }
    return encodedDN;
  }

  public String encodeForHTMLThenJavaScript(String input) {
    // HTML encoding is applied first and its output is then JavaScript-encoded, for HTML placed
    // inside a script string; if the first step fails, the second encodes "".
    String encodedHTML = encodeForHTML(input);
    String encodedJS = encodeForJavaScript(encodedHTML);
    JournalLogger.logDebugPlus(11, 22, 72, new Object[] {"html_javascript", input, encodedJS});
    return encodedJS;
  }

  public String encodeForURLThenJavaScript(String input) {
    // The URL-encoded text is then JavaScript-encoded, so the result fits in a script string
    // holding a URL.
    String encodedURL = encodeForURL(input);
    String encodedJS = encodeForJavaScript(encodedURL);
    JournalLogger.logDebugPlus(12, 22, 72, new Object[] {"url_javascript", input, encodedJS});
    return encodedJS;
  }

  public String encodeForDoubleJavaScript(String input) {
    // The second pass encodes the output of the first, escape sequences included, so the value
    // survives being decoded twice.
    String encodedJS = encodeForJavaScript(input);
    encodedJS = encodeForJavaScript(encodedJS);
    JournalLogger.logDebugPlus(13, 22, 72, new Object[] {"double_javascript", input, encodedJS});
    return encodedJS;
  }

  // Initialization-on-demand holder for ESAPIEncoder
  private static class Holder {
    /**
     * Created on the first getInstance() call; the JVM's class initialization makes this lazy and
     * runs it once even under concurrent callers.
     */
    private final static ESAPIEncoder instance = new ESAPIEncoder();
  }

  public static ESAPIEncoder getInstance() {
    return Holder.instance;
  }
}
