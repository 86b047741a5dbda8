package com.wm.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * Binary content carried as an XOP/MTOM attachment in a SOAP message: the bytes and their
 * content type, readable as a stream, as base64 text or as a DataHandler.
 */
public class XOPObject implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] content;
    private final String contentType;

    public XOPObject(byte[] content, String contentType)
    {
        // Null becomes an empty array, so the stream, base64 and toString never see null.
        this.content = content == null ? new byte[0] : content;
        // A null type falls back to application/octet-stream.
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
    }

    /** The content read from a DataHandler. */
    public XOPObject(DataHandler handler) throws IOException
    {
        // The whole stream is read into memory here.
        this(Streams.readFully(handler.getInputStream()), handler.getContentType());
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getContent()
    {
        // Returns the held array itself, so changes made by the caller show in this object.
        return content;
    }

    public InputStream getInputStream()
    {
        // Each call gives a new stream starting at the first byte.
        return new ByteArrayInputStream(content);
    }

    /** The content in base64. */
    public String getBase64EncodedContent()
    {
        return java.util.Base64.getEncoder().encodeToString(content);
    }

    /** The same as getBase64EncodedContent. */
    public String getAsBase64EncodedString()
    {
        return getBase64EncodedContent();
    }

    public DataHandler getContentDataHandler()
    {
        return new DataHandler(new DataSource() {
            public InputStream getInputStream()
            {
                return XOPObject.this.getInputStream();
            }

            public java.io.OutputStream getOutputStream() throws IOException
            {
                // The data source is read-only, so any write through the DataHandler fails.
                throw new IOException("XOP content is read-only");
            }

            public String getContentType()
            {
                return contentType;
            }

            public String getName()
            {
                return "xop";
            }
        });
    }

    public String toString()
    {
        // ISO-8859-1 maps each byte to one char, so any binary content converts without error. The
        // result has one char per byte.
        return new String(content, StandardCharsets.ISO_8859_1);
    }
}
