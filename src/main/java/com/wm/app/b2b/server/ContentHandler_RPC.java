/*
 * Reads and writes the pipeline in the "application/x-wmrpc" binary format. Both directions are
 * passed straight to an RPCBinCoder owned by the instance. No information from the invoke state is
 * used, and the coder's results are returned unchanged.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ContentHandler interface implementer for RPC Binary mimetype "application/x-wmrpc"
 */
public class ContentHandler_RPC implements ContentHandler {
    //**************************************************************************------------***********************************
    // Constructors
    //**************************************************************************------------***********************************

    public ContentHandler_RPC() {
    }

    //**************************************************************************------------***********************************
    // Methods
    //**************************************************************************------------***********************************

    public Values getInputValues( InputStream is, InvokeState state) throws IOException {
        // The InvokeState argument is ignored, so decoding depends only on the bytes in the
        // stream.
        return gCoder.decode(is);
    }

    public void putOutputValues( OutputStream os, Values out, InvokeState state) throws IOException {
        // The whole Values object is encoded as given, with no entries filtered out.
        gCoder.encode( os, out );
    }

    public String getContentType() {
        return "application/x-wmrpc";
    }

    //**************************************************************************------------***********************************
    // Data Members
    //**************************************************************************------------***********************************

    Coder gCoder = new RPCBinCoder();
}
