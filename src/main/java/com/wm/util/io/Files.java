package com.wm.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file reads, writes and copies, and the check that a name can serve as a file name.
 */
public class Files {

    /** Characters no file name may hold on any of the systems the server runs on. */
    private static final String ILLEGAL = "/\\:*?\"<>|";

    private Files() {
    }

    /** The whole content of the file. */
    public static byte[] readFully(File file) throws IOException {
        long len = file.length();
        // An array is sized by an int, so longer files cannot be held.
        if (len > Integer.MAX_VALUE)
            throw new IOException("file too large: " + file);
        InputStream in = new FileInputStream(file);
        try {
            byte[] b = new byte[(int) len];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so it loops until the array is full or the
            // stream ends.
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0)
                off += n;
            // The file shrank after its length was read: only the bytes actually read are
            // returned.
            if (off < b.length) {
                byte[] shorter = new byte[off];
                System.arraycopy(b, 0, shorter, 0, off);
                return shorter;
            }
            return b;
        } finally {
            in.close();
        }
    }

    /** Replaces the content of the file with the bytes. */
    public static void write(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** Copies the source file to the destination, replacing it; the modification time is kept. */
    public static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // Opened inside the outer try, so the input is closed even when the output cannot be
            // opened.
            OutputStream out = new FileOutputStream(to);
            try {
                Streams.pipe(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Set after both streams are closed, so closing the output does not change the time again.
        to.setLastModified(from.lastModified());
    }

    /**
     * Throws IllegalArgumentException when the name is empty, is "." or "..", or holds a path
     * separator, a control character or another character file systems refuse.
     */
    public static void validateFileName(String name) {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("empty file name");
        if (name.equals(".") || name.equals(".."))
            throw new IllegalArgumentException("invalid file name: " + name);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 and DEL are refused along with the characters in
            // ILLEGAL.
            if (c < 0x20 || c == 0x7f || ILLEGAL.indexOf(c) >= 0)
                throw new IllegalArgumentException("invalid character '" + c + "' in file name: " + name);
        }
    }
}
