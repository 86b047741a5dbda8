package com.wm.lang.xml.token;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A reader over an XML document's bytes in the document's encoding: the encoding given, or
 * the one the byte order mark or XML declaration names, or UTF-8.
 */
public class WmDocReader extends Reader
{
    private final Reader in;
    private final String encoding;
    private final String url;

    protected WmDocReader(Reader in, String encoding, String url)
    {
        this.in = in;
        this.encoding = encoding;
        this.url = url;
    }

    public static WmDocReader create(InputStream is, String url, String encoding) throws IOException
    {
        // Buffered so that the mark and the byte order mark can be peeked at and then reset.
        BufferedInputStream bis = new BufferedInputStream(is);
        // The UTF-8 mark is skipped even when an encoding is given, so it never reaches the reader
        // as content.
        skipUtf8Mark(bis);
        String enc = encoding;
        if (enc == null || enc.length() == 0)
            enc = sniff(bis);
        if (!Charset.isSupported(enc))
            enc = "UTF-8";
        return new WmDocReader(new InputStreamReader(bis, enc), enc, url);
    }

    /** Passes over a UTF-8 byte order mark, which the parser would take for content. */
    static void skipUtf8Mark(BufferedInputStream bis) throws IOException
    {
        // With fewer than three bytes the reads return -1 and the reset restores the stream.
        bis.mark(3);
        int a = bis.read();
        int b = bis.read();
        int c = bis.read();
        if (a == 0xef && b == 0xbb && c == 0xbf)
            return;
        bis.reset();
    }

    /** Finds the encoding from the byte order mark or the XML declaration. */
    static String sniff(BufferedInputStream bis) throws IOException
    {
        // Looks at no more than 512 bytes. The mark limit matches the buffer, so the reset stays
        // valid.
        bis.mark(512);
        byte[] b = new byte[512];
        int n = 0;
        int r;
        // Reads until the buffer is full or the stream ends, since one read may return fewer
        // bytes.
        while (n < b.length && (r = bis.read(b, n, b.length - n)) > 0)
            n += r;
        bis.reset();
        // A UTF-16 mark in either byte order maps to "UTF-16". That decoder reads the mark itself
        // to pick the byte order, so the mark is not skipped here.
        if (n >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
            return "UTF-16";
        if (n >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe)
            return "UTF-16";
        // ISO-8859-1 maps each byte to one character, so string positions equal byte offsets.
        String head = new String(b, 0, n, "ISO-8859-1");
        if (head.startsWith("<?xml")) {
            int end = head.indexOf("?>");
            // The declaration is cut at "?>", or taken as the whole head if "?>" is not within 512
            // bytes.
            String decl = end > 0 ? head.substring(0, end) : head;
            int e = decl.indexOf("encoding");
            if (e > 0) {
                // 8 is the length of "encoding". For example, encoding="ISO-8859-1" yields
                // ISO-8859-1.
                int q = e + 8;
                while (q < decl.length() && (decl.charAt(q) == ' ' || decl.charAt(q) == '='))
                    q++;
                if (q < decl.length()) {
                    char quote = decl.charAt(q);
                    int close = decl.indexOf(quote, q + 1);
                    if (close > q)
                        return decl.substring(q + 1, close);
                }
            }
        }
        // Without a mark or a declared encoding, UTF-8 is used.
        return "UTF-8";
    }

    public String getEncoding()
    {
        return encoding;
    }

    public String getURL()
    {
        return url;
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return in.read(cbuf, off, len);
    }

    public void close() throws IOException
    {
        in.close();
    }
}
