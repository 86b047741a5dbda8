package com.wm.util.template;

import com.wm.lang.ns.Namespace;
import com.wm.util.Cron;
import com.wm.util.CronJob;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A coder that writes pipeline data through an output template (see TemplateTokenizer for the
 * template language). Templates are read from a directory in the given character encoding
 * (UTF-8 when none is given) and kept parsed in a cache, which is refreshed when the file
 * changes and swept of templates not used for a while. With setFilter, values are written with
 * HTML markup characters escaped. With setNamespace, %invoke% tags run services.
 */
public class Reporter extends Coder {

    /**
     * modified identifies the file version that root was parsed from. used is volatile because the
     * sweeper reads it on the cron's thread while renders write it.
     */
    private static final class Cached {
        final long modified;
        final TemplateToken root;
        volatile long used = System.currentTimeMillis();

        Cached(long modified, TemplateToken root) {
            this.modified = modified;
            this.root = root;
        }
    }

    /**
     * Static and shared by every Reporter. Keys are the canonical path plus the encoding.
     */
    private static Map _cache = new ConcurrentHashMap();
    private static CronJob _sweeper = null;

    private final File _file;
    private final File _dir;
    private final String _encoding;
    private final Locale _locale;
    private Namespace _namespace = null;
    private boolean _filter = false;

    /**
     * @param name the template file's name within the directory
     * @throws FileNotFoundException when there is no such file
     */
    public Reporter(String name, String encoding, File dir, Locale locale) throws FileNotFoundException {
        this._dir = dir;
        this._file = new File(dir, name);
        // A null or blank encoding means UTF-8. A given one is trimmed.
        this._encoding = encoding == null || encoding.trim().length() == 0 ? "UTF-8" : encoding.trim();
        this._locale = locale;
        // Checked only here. A file removed later surfaces as an IOException from encode.
        if (!this._file.isFile())
            throw new FileNotFoundException(this._file.getPath());
    }

    public Reporter(String name, File dir, String encoding) throws FileNotFoundException {
        this(name, encoding, dir, null);
    }

    /** Lets %invoke% tags run the services of the namespace. */
    public void setNamespace(Namespace ns) {
        this._namespace = ns;
    }

    /** Escapes HTML markup characters in every value written. */
    public void setFilter() {
        this._filter = true;
    }

    public String getContentType() {
        return "text/html";
    }

    /** Writes the values through the template. */
    public void encode(OutputStream os, Values values) throws IOException {
        TemplateToken root = load(this._file, this._encoding);
        // Writes in the same encoding the template was read in.
        Writer w = new BufferedWriter(new OutputStreamWriter(os, this._encoding));
        TemplateContext ctx = new TemplateContext(w, values, this._dir, this._encoding, this._locale, this._namespace, this._filter);
        root.render(ctx);
        // Flushed but not closed: the caller owns os. reportToFile closes its own stream.
        w.flush();
    }

    /** Templates only write; reading data back through one is not possible. */
    public Values decode(InputStream is) throws IOException {
        throw new IOException("an output template cannot decode data");
    }

    /** Writes the values through the template into the file, replacing it. */
    public void reportToFile(File file, Values values) throws IOException {
        // FileOutputStream truncates an existing file.
        OutputStream os = new FileOutputStream(file);
        try {
            encode(os, values);
        } finally {
            os.close();
        }
    }

    /**
     * Sizes the cache of parsed templates and has the cron sweep out every idleSeconds the
     * templates not used since the sweep before.
     */
    public static synchronized void setupTemplateCache(Cron cron, int capacity, int idleSeconds) {
        // Entries are carried over. capacity is only the new map's initial size, not a limit on
        // entries.
        Map old = _cache;
        _cache = new ConcurrentHashMap(capacity > 0 ? capacity : 16);
        _cache.putAll(old);
        // Without a cron or a positive idle time, the map is replaced but any earlier sweeper
        // keeps running.
        if (cron == null || idleSeconds <= 0)
            return;
        // 1000L makes the product a long, so large idleSeconds values do not overflow int.
        final long idle = idleSeconds * 1000L;
        // The previous sweeper is cancelled, so only one sweeps at a time.
        if (_sweeper != null)
            cron.cancelTask(_sweeper);
        _sweeper = new CronJob("Template Cache Sweeper", new Runnable() {
            public void run() {
                // Drops templates whose last use is older than one interval. For example,
                // idleSeconds 600 removes those unused for more than 10 minutes.
                long limit = System.currentTimeMillis() - idle;
                // Iterators of ConcurrentHashMap allow removal while renders read and add entries.
                for (Iterator it = _cache.values().iterator(); it.hasNext();) {
                    if (((Cached) it.next()).used < limit)
                        it.remove();
                }
            }
        }, System.currentTimeMillis() + idle, idle);
        cron.scheduleTask(_sweeper);
    }

    /** The parsed template of the file, from the cache while the file is unchanged. */
    static TemplateToken load(File file, String encoding) throws IOException {
        // The encoding is part of the key because the same bytes read in another encoding give
        // other text.
        String key = file.getCanonicalPath() + "|" + encoding;
        long modified = file.lastModified();
        Cached c = (Cached) _cache.get(key);
        // A changed timestamp means the file is read and parsed again. lastModified returns 0 for
        // a missing file, which also differs from a cached value.
        if (c == null || c.modified != modified) {
            String text = read(file, encoding);
            c = new Cached(modified, TemplateTokenizer.newRootToken(text, modified));
            _cache.put(key, c);
        }
        // Set on every load, so idle time counts from the last render, not from parsing.
        c.used = System.currentTimeMillis();
        return c.root;
    }

    private static String read(File file, String encoding) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read blocks until it returns at least one byte, or -1 at end of file, so the loop
            // stops only at the end.
            while ((n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
            // Decoded only after all bytes are read, so a multi-byte character is never split at a
            // buffer boundary.
            return new String(bos.toByteArray(), encoding);
        } finally {
            in.close();
        }
    }
}
