/*
 * Implements a SAAJ attachment part that keeps its data either as a DataHandler or as a byte array
 * filled by the raw and base64 setters. Those setters drop the DataHandler, setContent clears the
 * bytes, and each setter resets the Content-Type MIME header. getSize and getContent check the
 * DataHandler first, while the base64 and raw getters check the bytes first. When neither is
 * present they throw a SOAPException with a bundle message, except getSize, which returns 0.
 */
package com.wm.app.b2b.server.soap.attachments;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

public class AttachmentPartImpl extends AttachmentPart {
    /**
     * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws
     * MissingResourceException and the class fails to load.
     */
    public static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");

    private MimeHeaders mimeHeaders = new MimeHeaders();
    DataHandler dataHandler = null;
    byte[] content = null;

    public AttachmentPartImpl() {

    }

    public AttachmentPartImpl(DataHandler dh) {
        dataHandler = dh;
        // A null handler leaves the part empty and without a Content-Type header.
        if (dh != null) {
            setMimeHeader("Content-Type", dh.getContentType());
        }
    }

    public int getSize() throws SOAPException {
        if (dataHandler != null) {
            // The size is found by writing all of the content into a memory buffer. For example, a
            // 3 MB data source fills a 3 MB buffer and the method returns 3145728.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                dataHandler.writeTo(out);
            } catch (IOException e) {
                throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_SIZE), e);
            }
            return out.size();
        } else if (content != null) {
            return content.length;
        } else {
            return 0;
        }
    }

    /**
     * MIME headers, including Content-Type, are left unchanged.
     */
    public void clearContent() {
        dataHandler = null;
        content = null;
    }

    public Object getContent() throws SOAPException {
        if (dataHandler != null) {
            try {
                // Returns whatever object the DataHandler holds as content, whereas the byte
                // branch below returns the stored array itself.
                return getDataHandler().getContent();
            } catch (IOException e) {
                throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
            }
        } else if (content != null) {
            return content;
        } else {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
    }

    public void setContent(Object content, String contentType) {
        DataHandler dh = new DataHandler(content, contentType);
        setDataHandler(dh);
        // The bytes are cleared after the new handler is set, so the byte-first getters read the
        // new handler instead of old bytes.
        this.content = null;
    }

    public DataHandler getDataHandler() throws SOAPException {
        if (dataHandler == null) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_DH));
        }
        return dataHandler;
    }

    public void setDataHandler(DataHandler dataHandler) {
        if (dataHandler == null) {
            // Throws an unchecked exception because this method declares no SOAPException.
            throw new IllegalArgumentException(bundle.getString(SOAPExceptionBundle.NULL_DH));
        }
        this.dataHandler = dataHandler;
        setMimeHeader("Content-Type", dataHandler.getContentType());
    }

    public void removeMimeHeader(String mimeHeader) {
        mimeHeaders.removeHeader(mimeHeader);
    }

    public void removeAllMimeHeaders() {
        mimeHeaders.removeAllHeaders();
    }

    public String[] getMimeHeader(String name) {
        return mimeHeaders.getHeader(name);
    }

    public void setMimeHeader(String name, String value) {
        mimeHeaders.setHeader(name, value);
    }

    public void addMimeHeader(String name, String value) {
        mimeHeaders.addHeader(name, value);
    }

    public Iterator getAllMimeHeaders() {
        return mimeHeaders.getAllHeaders();
    }

    public Iterator getMatchingMimeHeaders(String[] names) {
        return mimeHeaders.getMatchingHeaders(names);
    }

    public Iterator getNonMatchingMimeHeaders(String[] names) {
        return mimeHeaders.getNonMatchingHeaders(names);
    }

    public InputStream getBase64Content() throws SOAPException {
        if (content != null) {
            // The stored bytes are binary, since setBase64Content decodes them on the way in, so
            // they are encoded again on each call.
            return bytesToInputStream(Base64.encode(content, false));
        } else if (dataHandler != null) {
            InputStream tempStream;
            try {
                tempStream = dataHandler.getInputStream();
                if (tempStream == null) {
                    throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_DH_IS));
                }
                // The whole handler stream is read into memory before it is encoded.
                byte[] tempData = readStreamBytes(tempStream);
                return bytesToInputStream(Base64.encode(tempData, false));
            } catch (IOException e) {
                throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
            }
        } else {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
    }

    public InputStream getRawContent() throws SOAPException {
        if (content != null) {
            return bytesToInputStream(content);
        } else if (dataHandler != null) {
            try {
                // The handler's stream is returned as it is, without being copied into memory.
                return dataHandler.getInputStream();
            } catch (IOException e) {
                throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
            }
        } else {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
    }

    public byte[] getRawContentBytes() throws SOAPException {
        if (content != null) {
            // Returns the internal array itself, so a caller that changes it changes this part's
            // content.
            return content;
        } else if (dataHandler != null) {
            try {
                InputStream contentStream = dataHandler.getInputStream();
                if (contentStream == null) {
                    throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_DH_IS));
                }
                return readStreamBytes(contentStream);
            } catch (IOException e) {
                throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
            }
        } else {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
    }

    public void setBase64Content(InputStream content, String contentType) throws SOAPException {
        if (content == null) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
        // The handler is dropped before reading, so a failed read leaves the part without its
        // DataHandler while any earlier bytes stay in place.
        dataHandler = null;
        byte[] data;
        try {
            data = readStreamBytes(content);
        } catch (IOException e) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
        }
        // The stream's text is base64-decoded here, so getRawContentBytes later returns the binary
        // result.
        this.content = Base64.decode(data);
        setMimeHeader("Content-Type", contentType);
    }

    public void setRawContent(InputStream content, String contentType) throws SOAPException {
        if (content == null) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
        dataHandler = null;
        try {
            this.content = readStreamBytes(content);
        } catch (IOException e) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.CANT_GET_CONTENT_IO_ERROR), e);
        }
        setMimeHeader("Content-Type", contentType);
    }

    public void setRawContentBytes(byte[] content, int offset, int length, String contentType) throws SOAPException {
        if (content == null) {
            throw new SOAPException(bundle.getString(SOAPExceptionBundle.NULL_CONTENT));
        }
        dataHandler = null;
        // Copies exactly length bytes starting at offset. For example, offset 2 and length 3 on a
        // 10-byte array store bytes 2 to 4. A negative length throws NegativeArraySizeException,
        // and a range past the end of the array makes arraycopy throw IndexOutOfBoundsException,
        // after the handler has already been cleared.
        this.content = new byte[length];
        System.arraycopy(content, offset, this.content, 0, length);
        setMimeHeader("Content-Type", contentType);
    }

    public byte[] inputStreamToBytes(InputStream is) {
        try {
            return readStreamBytes(is);
        } catch (IOException e) {
            // A read failure becomes an empty array, so callers cannot tell a failed read from an
            // empty stream.
            return new byte[0];
        }
    }

    private byte[] readStreamBytes(InputStream is) throws IOException {
        // Reads in 8 KB chunks until read returns 0 or -1. The stream is not closed here.
        byte[] b = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = is.read(b)) > 0) {
            out.write(b, 0, read);
        }
        return out.toByteArray();
    }

    public InputStream bytesToInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }
}
