package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file reads and writes, and path containment checks.
 */
public class Files
{
    /** The whole content of the file. */
    public static byte[] readFully(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        try {
            return Streams.readFully(in);
        } finally {
            in.close();
        }
    }

    /** Replaces the file's content with the bytes. */
    public static void write(File f, byte[] data) throws IOException
    {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * True when child, with its path made canonical, lies inside (or is) parent, so a name such
     * as "../x" cannot lead outside parent.
     */
    public static boolean isChildOf(File parent, File child) throws IOException
    {
        String p = parent.getCanonicalPath();
        String c = child.getCanonicalPath();
        if (c.equals(p))
            return true;
        // Without the trailing separator "/a/bc" would count as inside "/a/b". A root such as "/"
        // already ends with one.
        if (!p.endsWith(File.separator))
            p = p + File.separator;
        return c.startsWith(p);
    }

    /** Deletes the file, or the directory with everything in it; true when it is gone. */
    public static boolean rmrf(File f)
    {
        if (f == null || !f.exists())
            return true;
        // A link to a directory is deleted as the link itself, and what it points to is not
        // walked.
        if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
            File[] list = f.listFiles();
            // listFiles gives null when the directory cannot be listed. delete then fails on a
            // non-empty directory and false is returned.
            if (list != null)
                for (int i = 0; i < list.length; i++)
                    rmrf(list[i]);
        }
        return f.delete();
    }
}
