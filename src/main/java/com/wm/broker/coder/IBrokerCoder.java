package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;

/**
 * Turns the body of a published document into the binary data of a broker event and back; the
 * record is the document's publishable document type.
 */
public interface IBrokerCoder {

    public byte[] encodeToBytes(IData data, NSRecord record) throws IOException;

    /**
     * The record gives the document type the bytes are decoded as.
     */
    public IData decodeFromBytes(byte[] data, NSRecord record) throws IOException;
}
