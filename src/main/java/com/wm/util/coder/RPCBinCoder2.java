package com.wm.util.coder;

/**
 * The second binary remote-procedure-call Coder: like RPCBinCoder, but objects that cannot be
 * serialized are kept by a ReferenceManager (unless unknown types are set to go as strings).
 */
public class RPCBinCoder2 extends RPCBinCoder
{
    public RPCBinCoder2()
    {
        this(new DefaultReferenceManager());
    }

    /**
     * Unlike RPCBinCoder(), this leaves unknownAsString as the codec sets it, so such objects go
     * to refMgr.
     */
    public RPCBinCoder2(ReferenceManager refMgr)
    {
        super("RPC2");
        codec.refMgr = refMgr;
    }

    /** With true, objects that cannot be serialized are written as their string. */
    public void setEncodeUnkAsString(boolean asString)
    {
        codec.unknownAsString = asString;
    }

    public String getContentType()
    {
        return "application/x-wmrpc2";
    }
}
