package com.wm.app.log.impl.sc;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The server log's line layout: time stamp, message id ([component.major.minor + level letter])
 * and text. Events that are not globalized events are written with the logger name as id.
 */
public class GlobalizedEventISLayout extends Layout {

    private String timestampFormat = "yyyy-MM-dd HH:mm:ss z";

    public void setTimestampFormat(String format) {
        if (format != null && format.length() > 0)
            timestampFormat = format;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public String format(LoggingEvent event) {
        StringBuilder sb = new StringBuilder();
        String stamp;
        try {
            // A new formatter each call, since a SimpleDateFormat is not safe to share between
            // threads. A bad pattern throws IllegalArgumentException and falls back to
            // Date.toString.
            stamp = new SimpleDateFormat(timestampFormat).format(new Date(event.getTimeStamp()));
        } catch (IllegalArgumentException e) {
            stamp = new Date(event.getTimeStamp()).toString();
        }
        sb.append(stamp).append(' ');
        Object msg = event.getMessage();
        String letter = letter(event.getLevel());
        if (msg instanceof GlobalizedEvent) {
            GlobalizedEvent g = (GlobalizedEvent) msg;
            String key = g.getMessageKey();
            // The minor code is the key's part after its last dot, or the whole key without one:
            // "26.5" gives "5", written as 0005.
            String minor = key == null ? "" : key.substring(key.lastIndexOf('.') + 1);
            sb.append('[').append(g.getComponentId()).append('.').append(g.getSubcomponentId()).append('.')
              .append(SCLogProducer.pad(parse(minor))).append(letter).append("] ");
            sb.append(g.getFormattedMessage());
        } else {
            sb.append('[').append(event.getLoggerName()).append(' ').append(letter).append("] ");
            sb.append(event.getRenderedMessage());
        }
        sb.append(LINE_SEP);
        return sb.toString();
    }

    /**
     * A non-numeric minor code becomes 0, so the id still gets four digits.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String letter(Level l) {
        // A null level counts as INFO; a value between two levels takes the letter of the lower
        // one, e.g. 45000 gives E.
        int v = l == null ? Level.INFO_INT : l.toInt();
        if (v >= Level.FATAL_INT) return "C";
        if (v >= Level.ERROR_INT) return "E";
        if (v >= Level.WARN_INT) return "W";
        if (v >= Level.INFO_INT) return "I";
        if (v >= Level.DEBUG_INT) return "D";
        return "T";
    }

    /** Stack traces of non-globalized events are left to the appender. */
    public boolean ignoresThrowable() {
        return true;
    }

    public void activateOptions() {
    }
}
