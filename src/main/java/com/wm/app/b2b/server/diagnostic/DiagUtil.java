package com.wm.app.b2b.server.diagnostic;

import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utilities for creating diagnostic data.
 */
public class DiagUtil {
    protected static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss z"; 
    /**
     * Shared SimpleDateFormat instance; SimpleDateFormat is not thread-safe, so concurrent callers
     * of formatDate or printHeader share its state.
     */
    protected static SimpleDateFormat _sdf;
    protected static String _dateformat = null;
    
    static {
        _dateformat = Config.getProperty(null, "watt.server.dateStampFmt");
        _sdf = new SimpleDateFormat(_dateformat);
        
        // check for bad date strings 
        // and revert to the default if needed.     
        try {
            _sdf.format(new Date(System.currentTimeMillis()));
        } catch(IllegalArgumentException ex) {
            _dateformat = DATEFORMAT;
            _sdf = new SimpleDateFormat(_dateformat);
        }
    }
    
    // JavaDoc SKIP
    public static final int BUFFER_SIZE = 40000;
    
    // JavaDoc SKIP
    protected static void write(boolean zip, OutputStream out, ByteArrayOutputStream baos, String filename) throws IOException {
        // In zip mode each call becomes a separate entry named filename; otherwise out must be a
        // ByteArrayOutputStream and the data is appended without a name.
        if (zip) {
            ZipOutputStream zipout = (ZipOutputStream) out;
            zipout.putNextEntry(new ZipEntry(filename));
            zipout.write(baos.toByteArray());
            zipout.closeEntry();         
        } else {
            ((ByteArrayOutputStream) out).write(baos.toByteArray());
        }
    }
    
    /**
     * Convert a String to one with a fixed length as defined by 
     * the length parameter.  This function does not modify 
     * (change the contents of) the input String.
     * @param input .
     * @param len .
     */
    protected static String formatString(String input, int len) {
        // build the padding, then pad and truncate
        char[] f = new char[len];
        for (int i=0; i < len; ++i) {
            f[i] = ' ';
        }
        if (input == null) {
            return new String(f);
        }
        // Pads with len spaces and cuts to len, e.g. ("abc", 5) gives "abc  " and ("abcdefg", 5)
        // gives "abcde".
        String s = new String(input + new String(f));
        return s.substring(0, len);
    }

    /**
     * Convert an int to a String of one with a fixed length as defined
     * by the len parameter.
     * @param input .
     * @param len .
     */
    protected static String formatString(int input, int len) {
        return formatString(new Integer(input).toString(), len);
    }

    /**
     * Convert a boolean to a String of one with a fixed length as defined
     * by the len parameter.
     * @param input .
     * @param len .
     */
    protected static String formatString(boolean input, int len) {
        return formatString(new Boolean(input).toString(), len);
    }
    
    /** 
     * Print prettied-up header with 'detail' line underneath.  Detail line
     * is the same length as the given heading length + time of day.
     * @param writer
     * @param heading
     */
    public static void printHeader(PrintWriter writer, String heading) {
        if (writer == null) return;
        if (heading == null) return;
        
        StringBuffer msg = new StringBuffer();
        msg.append(_sdf.format(new Date(System.currentTimeMillis())));  
        msg.append("   ");
        msg.append(heading);
        // The dash lines match the timestamp plus three spaces plus heading, so the header block
        // is a box of equal width.
        char[] line = new char[msg.length()];
        for (int i = 0; i < line.length; i++) {
            line[i] = '-';
        }
        writer.println(line);
        writer.println(msg.toString());
        writer.println(line);
        writer.println();  
    }
    
    /**
     * Print a heading, followed by a 'detail' line of the same length
     * if underline is true.
     * @param writer
     * @param heading
     * @param underline
     */
    public static void printSubHeader(PrintWriter writer, String heading, boolean underline) {
        if (heading == null) return;
        writer.println(heading);
        if (underline) {
            char[] line = new char[heading.length()];
            for (int i = 0; i < line.length; i++) { line[i] = '-'; }
            writer.println(line);
        }
    }
    
    // JavaDoc SKIP
    public static String getStackTrace(Throwable t) { 
        CharArrayWriter chars = new CharArrayWriter(); 
        t.printStackTrace(new PrintWriter(chars)); 
        return chars.toString();
    }
    
    // JavaDoc SKIP
    public static String formatDate(long timestamp) { 
        return _sdf.format(new Date(timestamp));   
    } 
    
    // JavaDoc SKIP
    public static void pipeStreams(BufferedInputStream bis, OutputStream out, int bufferSize) throws IOException {
        byte[] data = new byte[bufferSize];  
        while (true) { 
            int bytesRead = bis.read(data, 0, bufferSize);
            if (bytesRead < 0) {
                return;
            }
            out.write(data, 0, bytesRead);
        }    
    }
}
