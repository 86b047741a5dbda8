package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Coder of the binary remote-procedure-call content type: Values in the server's binary
 * form (see BinCodec), read back as Values. Objects that cannot be serialized are written as
 * their string.
 */
public class RPCBinCoder extends Coder
{
    final BinCodec codec;

    /**
     * Done after this(...) because the codec only exists once that constructor has run.
     */
    public RPCBinCoder()
    {
        this("RPC1");
        codec.unknownAsString = true;
    }

    /**
     * The magic marks the stream; valuesMode makes records read back as Values.
     */
    RPCBinCoder(String magic)
    {
        codec = new BinCodec(magic);
        codec.valuesMode = true;
    }

    public String getContentType()
    {
        return "application/x-wmrpc";
    }

    public void encode(OutputStream os, Values values) throws IOException
    {
        codec.encode(os, values);
    }

    public Values decode(InputStream is) throws IOException
    {
        Object o = codec.decode(is);
        // A null result is an empty document, not null.
        if (o == null)
            return new Values();
        if (!(o instanceof IData))
            throw new InvalidDatatypeException("The stream holds a " + o.getClass().getName() + ", not a document");
        return Values.use((IData) o);
    }
}
