/*
 * Decodes and encodes multipart/related messages with a coder that HandlerFactory_Multipart
 * chooses from the service name. The coder is stored between getInputValues and putOutputValues,
 * so output must follow input on the same instance. The coder is cleared after encoding. The
 * reported content type is copied from the request's Content-Type header when the protocol info
 * provides one.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentHandler_Multipart implements ContentHandler {

    private String _httpContentType = "multipart/related";
    private Coder coder = null;

    public ContentHandler_Multipart() {
    }

    public Values getInputValues(InputStream is, InvokeState state) throws IOException {
        setContentType(state);
        // The coder is kept in a field because putOutputValues has no other way to reach it.
        coder = HandlerFactory_Multipart.createCoder(state.getService().toString());
        return coder.decode(is);
    }

    public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
        coder.encode(os, out);
        // Clearing the field means a second putOutputValues without a new getInputValues has no
        // coder.
        coder = null;
    }

    public String getContentType() {
        return _httpContentType;
    }

    private void setContentType(InvokeState state) {
        HttpHeader hh = null;
        ProtocolInfoIf httpstate = state.getProtocolInfoIf();
        if (httpstate != null) {
            hh = (HttpHeader)httpstate.getProtocolProperty("Req_Header");
        }
        if (hh != null) {
            _httpContentType = hh.getFieldValue("Content-Type");
        }
    }
}
