package com.wm.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and directory helpers: copying trees, removing them, listing a tree by directory, zipping
 * a tree, and the server's work directory for pending configuration changes.
 */
public class FileUtil
{
    /** Whether names that differ only in case are different files here. */
    public static final boolean isFileSystemCaseSensitive = detectCaseSensitive();

    private static File workDir;

    public FileUtil()
    {
    }

    private static boolean detectCaseSensitive()
    {
        try {
            // Creates a real file in the temporary directory when the class loads. Its name has
            // lower-case letters, so the upper-case name differs and exists only on a
            // case-insensitive file system.
            File tmp = File.createTempFile("CaseCheck", ".tmp");
            try {
                File upper = new File(tmp.getParentFile(), tmp.getName().toUpperCase(Locale.ENGLISH));
                return !upper.exists();
            } finally {
                tmp.delete();
            }
        } catch (Exception e) {
            // If the check cannot run, the separator decides: '/' systems are taken as case
            // sensitive.
            return File.separatorChar == '/';
        }
    }

    /** The directory where configuration changes wait to be applied. */
    public static void setWorkDir(File dir)
    {
        workDir = dir;
    }

    public static File getWorkDir()
    {
        return workDir;
    }

    /** True when the work directory holds any file. */
    public static boolean hasWorkFiles()
    {
        if (workDir == null || !workDir.isDirectory())
            return false;
        // list gives null on an I/O error, which reads as no files.
        String[] names = workDir.list();
        return names != null && names.length > 0;
    }

    /**
     * The files of a tree by directory: each key is the path of a directory below root, with '/'
     * separators ("" for root itself), and its value the File[] of the plain files in it.
     */
    public Hashtable getDirectoryContents(File root)
    {
        // Returns null for a missing root or a plain file.
        if (root == null || !root.isDirectory())
            return null;
        Hashtable h = new Hashtable();
        collect(root, "", h);
        return h;
    }

    private static void collect(File dir, String rel, Hashtable h)
    {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < list.length; i++) {
            if (list[i].isDirectory())
                collect(list[i], rel.length() == 0 ? list[i].getName() : rel + "/" + list[i].getName(), h);
            else
                files.add(list[i]);
        }
        // Every directory gets an entry, an empty array when it holds no plain files;
        // subdirectories appear only as their own keys. Example: root/a/b/x.txt is under key
        // "a/b".
        h.put(rel, files.toArray(new File[files.size()]));
    }

    /** Copies a file, or a directory tree, to dest (created as needed). */
    public static void copyTo(File src, File dest) throws IOException
    {
        copy(src, dest, false);
    }

    /** Like copyTo, keeping each file's last-modified time. */
    public static void copyPreservingTimestamp(File src, File dest) throws IOException
    {
        copy(src, dest, true);
    }

    private static void copy(File src, File dest, boolean keepTime) throws IOException
    {
        if (src.isDirectory()) {
            // An existing dest directory is merged into, and files of the same name are
            // overwritten.
            if (!dest.exists() && !dest.mkdirs())
                throw new IOException("Cannot create directory " + dest);
            String[] names = src.list();
            if (names != null)
                for (int i = 0; i < names.length; i++)
                    copy(new File(src, names[i]), new File(dest, names[i]), keepTime);
        } else {
            File parent = dest.getAbsoluteFile().getParentFile();
            // The mkdirs result is not checked; FileOutputStream then reports the failure.
            if (parent != null && !parent.exists())
                parent.mkdirs();
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                Streams.pipe(in, out, 8192, -1, false);
                out.close();
            } finally {
                in.close();
            }
        }
        // Set after the content is copied, because writing into a directory changes its time; so
        // directories keep theirs as well.
        if (keepTime)
            dest.setLastModified(src.lastModified());
    }

    /**
     * Deletes a directory and everything in it (or a file); true when it is gone, an IOException
     * when something in it could not be deleted.
     */
    public static boolean rmDir(File dir) throws IOException
    {
        if (dir == null || !dir.exists())
            return true;
        if (dir.isDirectory()) {
            // Depth first: a directory is deleted only after its content. The first failure ends
            // the removal with the exception and leaves the rest.
            File[] list = dir.listFiles();
            if (list != null)
                for (int i = 0; i < list.length; i++)
                    rmDir(list[i]);
        }
        if (!dir.delete())
            throw new IOException("Cannot delete " + dir);
        // Never false; a failure is the exception.
        return true;
    }

    /**
     * Zips the files below dir into dest, entries named by their path below dir with '/'
     * separators. With filterOption "include" only the files whose path matches a pattern of
     * filter are taken, with "exclude" all others; any other option takes every file. A pattern
     * may use * and ?.
     */
    public void createZip(File dir, String filterOption, String[] filter, File dest) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest));
        try {
            zipTree(dir, "", filterOption, filter, zos);
        } finally {
            zos.close();
        }
    }

    /**
     * Like createZip, into a TemporaryOutputStream made in workDir, which is returned closed; the
     * entry names start with prefix and a '/' when a prefix is given.
     */
    public TemporaryOutputStream createZipStream(File dir, String filterOption, String[] filter, String prefix,
                                                 File workDir) throws IOException
    {
        TemporaryOutputStream tos = TemporaryOutputStream.create(workDir);
        ZipOutputStream zos = new ZipOutputStream(tos);
        try {
            // A prefix "pkg" gives entries like "pkg/a.txt"; null and "" add none.
            zipTree(dir, prefix == null ? "" : prefix, filterOption, filter, zos);
        } finally {
            // Closing the zip stream also closes tos, so tos is returned closed and ready for
            // getInputStream.
            zos.close();
        }
        return tos;
    }

    private void zipTree(File dir, String rel, String opt, String[] filter, ZipOutputStream zos) throws IOException
    {
        File[] list = dir.listFiles();
        if (list == null)
            return;
        for (int i = 0; i < list.length; i++) {
            String path = rel.length() == 0 ? list[i].getName() : rel + "/" + list[i].getName();
            // Directories are always entered, whatever the filter; only files are matched, and an
            // empty directory gets no entry.
            if (list[i].isDirectory()) {
                zipTree(list[i], path, opt, filter, zos);
                continue;
            }
            // With a null filter nothing matches: "include" takes no file and "exclude" takes
            // every file.
            boolean match = matches(path, filter);
            if ("include".equalsIgnoreCase(opt) && !match)
                continue;
            if ("exclude".equalsIgnoreCase(opt) && match)
                continue;
            ZipEntry e = new ZipEntry(path);
            e.setTime(list[i].lastModified());
            zos.putNextEntry(e);
            InputStream in = new BufferedInputStream(new FileInputStream(list[i]));
            try {
                Streams.pipe(in, zos, 8192, -1, false);
            } finally {
                in.close();
            }
            zos.closeEntry();
        }
    }

    private static boolean matches(String path, String[] patterns)
    {
        if (patterns == null)
            return false;
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i] == null)
                continue;
            // Backslashes become '/' to match the entry paths.
            String p = patterns[i].trim().replace('\\', '/');
            StringBuilder re = new StringBuilder();
            for (int k = 0; k < p.length(); k++) {
                char c = p.charAt(k);
                // '*' also crosses '/', so "*.cnf" matches "a/b.cnf"; every other character is
                // quoted, so '.' is literal.
                if (c == '*')
                    re.append(".*");
                else if (c == '?')
                    re.append('.');
                else
                    re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            // A pattern naming a directory takes everything below it: "config" matches
            // "config/x.cnf".
            if (path.matches(re.toString()) || path.startsWith(p + "/"))
                return true;
        }
        return false;
    }

    /**
     * An output stream that keeps what is written in a temporary file of a directory; once
     * closed, its content can be read back with getInputStream, and the file is removed when the
     * JVM exits.
     */
    public static class TemporaryOutputStream extends FilterOutputStream
    {
        private final File file;
        private boolean closed;

        private TemporaryOutputStream(File file) throws IOException
        {
            super(new FileOutputStream(file));
            this.file = file;
        }

        /** A new stream over a new temporary file in dir (the system temporary directory for null). */
        public static TemporaryOutputStream create(File dir) throws IOException
        {
            if (dir != null && !dir.exists())
                dir.mkdirs();
            File f = File.createTempFile("tmp", ".dat", dir);
            // The file stays until the JVM exits unless it is deleted through getFile.
            f.deleteOnExit();
            return new TemporaryOutputStream(f);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            // FilterOutputStream writes an array one byte at a time by default; this passes the
            // whole block to the file.
            out.write(b, off, len);
        }

        public void close() throws IOException
        {
            // Closing twice is harmless, so getInputStream may close a stream the caller already
            // closed.
            if (!closed) {
                closed = true;
                super.close();
            }
        }

        public File getFile()
        {
            return file;
        }

        /** The content written so far, read from the start; the stream is closed first. */
        public InputStream getInputStream() throws IOException
        {
            // Closed first, so everything written is in the file and nothing more can be added.
            close();
            // A file already removed reads as empty.
            if (!file.exists())
                return new ByteArrayInputStream(new byte[0]);
            return new BufferedInputStream(new FileInputStream(file));
        }
    }
}
