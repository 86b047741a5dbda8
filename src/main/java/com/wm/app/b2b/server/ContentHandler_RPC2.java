/*
 * Reads and writes the pipeline in the "application/x-wmrpc2" binary format. Both directions are
 * passed to an RPCBinCoder2 built with a ServerReferenceManager. It has the same structure as
 * ContentHandler_RPC; only the coder and the reported content type differ.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ContentHandler interface implementer for RPC Binary mimetype version 2 "application/x-wmrpc2"
 */
public class ContentHandler_RPC2 implements ContentHandler {
    //**************************************************************************------------***********************************
    // Constructors
    //**************************************************************************------------***********************************

    public ContentHandler_RPC2() {
    }

    //**************************************************************************------------***********************************
    // Methods
    //**************************************************************************------------***********************************

    public Values getInputValues( InputStream is, InvokeState state) throws IOException {
        // The InvokeState argument is ignored, so decoding depends only on the stream contents.
        return gCoder.decode(is);
    }

    public void putOutputValues( OutputStream os, Values out, InvokeState state) throws IOException {
        // The whole Values object is encoded as given; no entries are removed first.
        gCoder.encode( os, out );
    }

    public String getContentType() {
        return "application/x-wmrpc2";
    }

    //**************************************************************************------------***********************************
    // Data Members
    //**************************************************************************------------***********************************

    Coder gCoder = new RPCBinCoder2( new ServerReferenceManager() );
}
