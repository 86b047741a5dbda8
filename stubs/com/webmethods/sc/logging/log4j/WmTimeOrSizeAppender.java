package com.webmethods.sc.logging.log4j;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for the logging framework's rolling file appender over log4j 1.2: writes
 * to the named file and, when the period of the date pattern ends or the file passes
 * its maximum size, renames it to NAME + date (+ ".N" for more in one period) and
 * starts a new one, keeping at most the configured number of rolled files.
 */
public class WmTimeOrSizeAppender extends FileAppender
{
    private final String baseFileName;
    private final String datePattern;
    private long maxFileSize;
    private int maxLogLimit = -1;
    private long nextCheck;
    private Date periodStart;

    /**
     * @param filename the file written to
     * @param datePattern a SimpleDateFormat pattern appended to rolled files, e.g. "'.'yyyyMMdd"
     * @param name the appender's name
     */
    public WmTimeOrSizeAppender(Layout layout, String filename, String datePattern, String name)
    {
        this.layout = layout;
        this.baseFileName = filename;
        this.datePattern = datePattern;
        setName(name);
        setFile(filename);
        setAppend(true);
    }

    /** Sets the size past which the file rolls over: bytes, or with KB, MB or GB. */
    public void setMaxFileSize(String size)
    {
        maxFileSize = size == null || size.trim().length() == 0 ? 0 : OptionConverter.toFileSize(size.trim(), 0);
    }

    /** Sets how many rolled files to keep; -1 keeps all. */
    public void setMaxLogLimit(int limit)
    {
        maxLogLimit = limit;
    }

    public void activateOptions()
    {
        File f = new File(baseFileName);
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long start = f.exists() && f.length() > 0 ? f.lastModified() : System.currentTimeMillis();
        periodStart = new Date(start);
        nextCheck = nextPeriod(start);
        super.activateOptions();
        if (qw instanceof CountingQuietWriter) {
            ((CountingQuietWriter) qw).setCount(f.length());
        }
        if (System.currentTimeMillis() >= nextCheck) {
            rollOver();
        }
    }

    protected void setQWForFiles(Writer writer)
    {
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }

    protected void subAppend(LoggingEvent event)
    {
        long now = System.currentTimeMillis();
        if (now >= nextCheck) {
            rollOver();
        }
        super.subAppend(event);
        if (maxFileSize > 0 && qw instanceof CountingQuietWriter && ((CountingQuietWriter) qw).getCount() >= maxFileSize) {
            rollOver();
        }
    }

    /** Rolls the current file over now. */
    public synchronized void rollOver()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        String stamp = baseFileName + sdf.format(periodStart);
        closeFile();
        File current = new File(baseFileName);
        if (current.exists() && current.length() > 0) {
            File target = new File(stamp);
            for (int i = 1; target.exists(); i++) {
                target = new File(stamp + "." + i);
            }
            if (!current.renameTo(target)) {
                LogLog.error("Cannot rename " + baseFileName + " to " + target);
            }
        }
        long now = System.currentTimeMillis();
        periodStart = new Date(now);
        nextCheck = nextPeriod(now);
        try {
            setFile(baseFileName, true, bufferedIO, bufferSize);
        } catch (IOException e) {
            LogLog.error("Cannot reopen " + baseFileName, e);
        }
        prune();
    }

    private void prune()
    {
        if (maxLogLimit < 0) {
            return;
        }
        File base = new File(baseFileName).getAbsoluteFile();
        File dir = base.getParentFile();
        final String prefix = base.getName();
        File[] rolled = dir == null ? null : dir.listFiles((d, n) -> n.startsWith(prefix) && n.length() > prefix.length());
        if (rolled == null || rolled.length <= maxLogLimit) {
            return;
        }
        List<File> files = new ArrayList<File>(Arrays.asList(rolled));
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (int i = 0; i < files.size() - maxLogLimit; i++) {
            files.get(i).delete();
        }
    }

    private long nextPeriod(long from)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        String p = datePattern.replaceAll("'[^']*'", "");
        if (p.indexOf('m') >= 0) {
            c.add(Calendar.MINUTE, 1);
        } else if (p.indexOf('H') >= 0 || p.indexOf('h') >= 0 || p.indexOf('k') >= 0) {
            c.set(Calendar.MINUTE, 0);
            c.add(Calendar.HOUR_OF_DAY, 1);
        } else if (p.indexOf('d') >= 0 || p.indexOf('D') >= 0) {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
        }
        return c.getTimeInMillis();
    }
}
