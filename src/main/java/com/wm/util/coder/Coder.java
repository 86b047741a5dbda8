package com.wm.util.coder;

import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the coders that turn a Values into a byte stream of some content type and back. The
 * byte-array and file forms are built on encode and decode; a file is written to a temporary
 * file beside it first and then moved into place.
 */
public abstract class Coder
{
    public abstract String getContentType();

    public abstract void encode(OutputStream os, Values values) throws IOException;

    public abstract Values decode(InputStream is) throws IOException;

    public byte[] encodeToBytes(Values values) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        encode(bos, values);
        return bos.toByteArray();
    }

    public Values decodeFromBytes(byte[] bytes) throws IOException
    {
        return decode(new ByteArrayInputStream(bytes));
    }

    public Values readFromFile(String file) throws IOException
    {
        return readFromFile(new File(file));
    }

    public Values readFromFile(File file) throws IOException
    {
        // The stream is closed even when decode throws.
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        try {
            return decode(is);
        } finally {
            is.close();
        }
    }

    public void writeToFile(String file, Values values) throws IOException
    {
        writeToFile(new File(file), values);
    }

    public void writeToFile(File file, Values values) throws IOException
    {
        // The values are encoded in full before any file is opened, so an encoding error leaves
        // the existing file as it was.
        writeFile(file, encodeToBytes(values));
    }

    /** Writes the bytes to a temporary file beside the file and moves it into place. */
    static void writeFile(File file, byte[] data) throws IOException
    {
        // The absolute form gives a bare file name a parent, so the temporary file lands in the
        // working directory.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();
        // The nanoTime suffix keeps two writers of one file from sharing a temporary name. Keeping
        // it in the same directory keeps the move on one file system.
        File tmp = new File(dir, file.getName() + ".tmp" + Long.toHexString(System.nanoTime()));
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
        try {
            os.write(data);
        } finally {
            os.close();
        }
        try {
            // An atomic move lets readers see either the old file or the new one, never a partly
            // written file.
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // This is the fallback where the file system cannot move atomically: the old file is
            // still replaced, but not in one step.
            java.nio.file.Files.move(tmp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
