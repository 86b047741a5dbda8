package com.wm.app.log.impl.sc;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogListener;
import com.wm.app.log.impl.basic.BasicLogConsumer;

import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * A consumer of the common-logging manager. Besides the level and product filters, a level can
 * be set per logger (product.major, or a prefix of it); such a level replaces the filter level
 * for that logger's entries. Entries go to the SCLogListener as globalized events, or to a plain
 * listener as entries.
 */
public class SCLogConsumer extends BasicLogConsumer {

    private volatile SCLogListener scListener;
    private final Map<String, Level> loggerLevels = new Hashtable<String, Level>();

    public SCLogConsumer(SCLogManager manager) {
        super(manager);
    }

    public void setListener(SCLogListener l) {
        scListener = l;
    }

    public void setListener(JournalLogListener l) {
        super.setListener(l);
        // A plain listener does not replace an SC listener, which deliver tries first; only null
        // clears both.
        if (l == null)
            scListener = null;
    }

    /** Sets (or with null clears) the level of a logger. */
    public void setFilter(String logger, Level level) {
        if (logger == null)
            return;
        if (level == null)
            loggerLevels.remove(logger);
        else
            loggerLevels.put(logger, level);
    }

    /** The level set for the logger or its nearest parent, or null. */
    public Level loggerLevel(String logger) {
        // Once levels are set, logger must not be null.
        if (loggerLevels.isEmpty())
            return null;
        String best = null;
        for (String k : loggerLevels.keySet()) {
            // The longest key matching whole dot-separated segments wins: with ISS and ISS.0026
            // set, ISS.0027 takes ISS's level, ISS.0026 its own, and ISSX.0026 none.
            if ((logger.equals(k) || logger.startsWith(k + ".")) && (best == null || k.length() > best.length()))
                best = k;
        }
        return best == null ? null : loggerLevels.get(best);
    }

    boolean accepts(String logger, String productId, int major, int level) {
        Level l = loggerLevel(logger);
        if (l != null) {
            if (log4jLevel(level) < l.toInt())
                return false;
            // The logger level has already judged the entry's level; a level near the int maximum
            // is passed in place of it, so the filter level does not decide again.
            return super.accepts(productId, major, Integer.MAX_VALUE - 1) ;
        }
        return accepts(productId, major, level);
    }

    void deliver(String logger, GlobalizedEvent ev, JournalLogEntry entry) {
        if (!accepts(logger, entry.getProductId(), entry.getMajor(), entry.getLevel()))
            return;
        // Each listener field is read once, so a concurrent setListener(null) cannot clear it
        // between the check and the call.
        SCLogListener sl = scListener;
        if (sl != null) {
            sl.processEntry(ev, LevelTranslator.findLog4jLevel(log4jLevel(entry.getLevel())), logger);
            return;
        }
        JournalLogListener jl = listener;
        if (jl != null)
            jl.processEntry(entry);
    }
}
