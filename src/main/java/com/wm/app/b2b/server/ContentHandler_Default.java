/*
 * Handles requests and responses when no more specific handler applies. Input is decoded by a
 * DefaultCoder. Output goes through a ContentHandler_CGI after any streamed "contentStream" entry
 * is removed. The reported content type is text/html unless the current service has a template
 * type.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Fallback handler: decodes input with the DefaultCoder and writes output
 * in CGI format.
 */  
public class ContentHandler_Default implements ContentHandler {
  protected static final String TXT_HTML = "text/html";       

  DefaultCoder coder = new DefaultCoder();

  public Values getInputValues( InputStream is, InvokeState state ) throws IOException {
    return coder.decode( is );
  }

  public void putOutputValues( OutputStream os, Values out, InvokeState state) throws IOException {
    IData idata = out.getIData();
    // drop a streamed "contentStream" entry before writing the output
    IDataCursor cur = idata.getCursor();
    // Only the first "contentStream" key holding an InputStream is removed, and the loop stops
    // there. A key of that name with any other kind of value is kept and written out.
    while (cur.next())    {
      String k = cur.getKey();
      Object v = cur.getValue();
      if (k.equals("contentStream") && v instanceof InputStream) {
        cur.delete();
        break;
      }
    }
    cur.destroy();

    // Output values in cgi format.
    ContentHandler_CGI cgiHandler = new ContentHandler_CGI();
    cgiHandler.putOutputValues( os, out, state );
  }

  public String getContentType() {
      String cType = TXT_HTML;
      InvokeState state = InvokeState.getCurrentState();
      if (state != null) {
          BaseService service = (BaseService)state.getService();
          if (service != null) {
              String tmplType = service.getTemplateType();
              // The template type is used as a file extension and mapped to a MIME type. With no
              // current state or no service, text/html is returned.
              if (tmplType != null)
                  cType = MimeTypes.getTypeFromExtension(tmplType);
          }
      }
      return cType;
  }
}
