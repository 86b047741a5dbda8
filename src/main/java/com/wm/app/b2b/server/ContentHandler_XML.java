/*
 * Converts XML request bodies to pipeline values and writes the output pipeline as XML, through a
 * service template when one is found. Requests from a "webMethods" user agent are decoded by the
 * instance's XMLCoder. All other requests are stored according to the state's XML format setting:
 * as a raw stream, raw bytes, a parsed Document or a cached-DOM node. getEmbeddedInput applies the
 * same formats to XML already held as a string. getServiceTemplate is also used by the JSON
 * handler to find a template for the invoked service.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.cacheddom.CachedDocumentCoderImpl;
import com.wm.lang.ns.NSService;
import com.wm.lang.xml.Document;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ContentHandler interface implementer for XML mimetype "text/xml"
 */
public class ContentHandler_XML implements ContentHandler {

  /**
   * Set on each input call, so it holds the service of the most recent request on this instance.
   */
  NSService service;
  String contentType = "text/xml";

  public ContentHandler_XML() {
    coder = new XMLCoder(true);
  }

  public ContentHandler_XML(String ct) {
    this();
    contentType = ct;
  }

  public String getContentType() {
    return contentType;
  }

  public Values getInputValues(InputStream is, InvokeState state) throws IOException {
      return getInputValues(is, state, true);
  }

  private Values getInputValues(InputStream is, InvokeState state, boolean checkWm) throws IOException {
    Values input;
    String agent = state.getUserAgent();
    service = state.getService();
    // The public overload always passes true for checkWm, so the coder path depends only on the
    // user agent.
    if (checkWm && agent != null && agent.equalsIgnoreCase("webMethods")) {
      input = coder.decode(is);
    } else {
        input = new Values();
        // A format value outside 0 to 3 leaves input empty.
        int xmlFormat = state.getXmlFormat();
        switch (xmlFormat) {
          case 1: {
            input.put("xmlStream", is);
            break;
          }  
          case 2: {
            input.put("xmlBytes", Streams.readFully(is));
            break;
          }  
          case 0: {
            try {
              String charset = state.getContentEncoding();
              // When the state carries no content encoding, the configured XML encoding is trimmed
              // and mapped to its Java charset name. The result may still be null.
              if (null == charset) {
                // fall back to the configured XML encoding
                String xmlEncoding = EncUtil.getXmlEncoding();
                if (null != xmlEncoding) {
                  xmlEncoding = xmlEncoding.trim();
                }
                charset = EncodingNames.getJavaName(xmlEncoding);
                if (null != charset && JournalLogger.isLogEnabledDebug(5, 13)) {
                  JournalLogger.logDebug(5, 13, new String[]{xmlEncoding});
                }
              }
              input.put("node", new Document(is, null, charset, false, true));
            }  catch (Exception e) {
              // Parse errors are merged into the pipeline as error values instead of being thrown.
              input.copyFrom(ErrorManager.handleError(e));
            }
            break;
          }
          case 3: {
            try {
              CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl();
              // Unlike format 0, no charset is passed here.
              input.put("node", dc.parse(is, null, ParsingManager.getInstance().getXMLStore()));
            }  catch (Exception e) {
              input.copyFrom(ErrorManager.handleError(e));
            }
            break;
          }
        }

    }
      return input;
  }

  public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
    Object coder  = this.coder;
    // A template found for the service takes priority over the instance's XMLCoder.
    Reporter template  = getServiceTemplate(out, state);
    if(template != null) {
      coder = template;
    } 
    ((Coder)coder).encode( os, out ); 
  }

  /**
   * Applies the same format choices to XML text. The string is turned into bytes with
   * EncUtil.getNetBytes. Unlike getInputValues, format 3 passes the state's charset to the parser.
   */
  public Values getEmbeddedInput(String instr, InvokeState state) throws IOException {
    Values input = new Values();
    int xmlFormat = state.getXmlFormat();
    switch (xmlFormat) {
      case 2: {
        input.put("xmlBytes", EncUtil.getNetBytes(instr));
        break;
      }  
      case 1: {
        byte[] bytes1 = EncUtil.getNetBytes(instr);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes1);
        input.put("xmlStream", bais);
        break;
      }
      case 0: {
        ByteArrayInputStream is = new ByteArrayInputStream(EncUtil.getNetBytes(instr));
        String charSet = state.getContentEncoding();
        try {
          input.put("node", new Document(is, null, charSet, false, true));
        }  catch (Exception e) {
          input.copyFrom(ErrorManager.handleError(e));
        }
        break;
      }
      case 3: {
        ByteArrayInputStream is = new ByteArrayInputStream(EncUtil.getNetBytes(instr));
        String charSet = state.getContentEncoding();
        try {
          CachedDocumentCoderImpl dc = new CachedDocumentCoderImpl();
          input.put("node", dc.parse(is, charSet, ParsingManager.getInstance().getXMLStore()));
        }  catch (Exception e) {
          input.copyFrom(ErrorManager.handleError(e));
        }
        break;
      }
    }
    return input;
  }

  static Reporter getServiceTemplate(Values out, InvokeState state) throws FileNotFoundException {
    Reporter reporter = null;
    // The cast requires the current service to be a BaseService.
    BaseService service = (BaseService)state.getService();
    if(service != null) {
      Package pkg = (Package)service.getPackage();
      PackageStore pkgstore = pkg.getStore();
      String tmplType = service.getTemplateType();
      if(tmplType == null) {
        tmplType = "xml";
      }
      // A "$template" value in the output overrides the template configured on the service.
      String tmplName = (out == null)? null : out.getString("$template");
      if(tmplName == null) {
        tmplName = service.getTemplate();
      }
      if(tmplName != null) { 
        File tmplDir = pkgstore.getTemplateDir();
        File tmpl = ContentHandler_CGI.getTemplateFile(service, tmplName, state.getLocale());
        // When the template file does not exist, null is returned and callers fall back to their
        // own coder.
        if(tmpl.exists()) { 
          String tmplEncoding = service.getTemplateEncoding();
          reporter = new Reporter(tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());
          reporter.setNamespace(Namespace.current());
        }
      } 
    } 
    return reporter;
  }


  XMLCoder coder;
}
