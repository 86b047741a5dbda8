/*
 * Reads and writes the pipeline in a binary IData format, using one IDataBinCoder per handler
 * instance for both directions. Before each decode, the coder is given the class loader of the
 * invoked service's package, so that objects in the stream can be resolved against that package's
 * classes. A decode that yields nothing becomes an empty IData, so callers always get a Values
 * object.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ContentHandler interface implementer for IData Binary mimetype "application/x-wmidatabin"
 */
public class ContentHandler_IDAT implements ContentHandler {
    //**************************************************************************------------***********************************
    // Constructors
    //**************************************************************************------------***********************************

    public ContentHandler_IDAT() {
        // Fixed once at construction, so every encode and decode on this instance uses version 1.
        gCoder.setVersion(1);
    }

    //**************************************************************************------------***********************************
    // Methods
    //**************************************************************************------------***********************************

    public Values getInputValues( InputStream is, InvokeState state) throws IOException {
        // get the current service so we can determine it's classloader
        NSService nsSvc = state.getService();
        BaseService bSvc = null;
        // A service that is not a BaseService has no package name here, so the loader stays null.
        if ( nsSvc instanceof BaseService )
            bSvc = (BaseService)nsSvc;

        // get the package of the current service
        String pkgName = null;
        if (bSvc !=  null)
            pkgName = bSvc.getPackageName();
        ServerClassLoader scl = null;
        if (pkgName != null)
            scl = ServerClassLoader.getPackageLoader(pkgName);
        // Set on every call, even when it is null, so a loader set by an earlier request on this
        // same instance is overwritten.
        gCoder.setPriorityClassLoader(scl);
        IData data = gCoder.decode(is);
        if (data == null)
            data = IDataFactory.create();  // need to return an object, it's not an error if decoding returns null
        return Values.use(data);
    }

    public void putOutputValues( OutputStream os, Values out, InvokeState state) throws IOException {
        gCoder.encode( os, out.getIData() );
    }

    public String getContentType() {
        return "application/x-wmidatabin";
    }

    //**************************************************************************------------***********************************
    // Data Members
    //**************************************************************************------------***********************************

    IDataBinCoder gCoder = new IDataBinCoder( new ServerReferenceManager() );

}
