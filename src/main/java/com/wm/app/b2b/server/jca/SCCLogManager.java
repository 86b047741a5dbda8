/*
 * Creates journal log producers that pass every entry on to a producer obtained from the server's
 * journal log manager. Entries at level 1 or lower are also written to the audit error log first.
 * For those entries, the first Throwable parameter is swapped for a descriptive string, and its
 * stack trace is sent along with the message. When a level override is set, it replaces the level
 * of each forwarded entry. SCCLogEntry builds the audit text from a resource bundle keyed by the
 * major and minor codes, with fallbacks. Serialization keeps only the override level.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.basic.BasicLogEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Journal log manager that forwards entries to the server's journal log,
 * optionally overriding the log level, and also writes errors to the audit
 * error log.
 *
 */
public class SCCLogManager implements JournalLogManager, Serializable {

    /**
     * Every entry ends up at isprd. writeObject stores neither delegate, so readObject fetches
     * both again from the server's journal log.
     */
    JournalLogManager ismgr;
    JournalLogProducer isprd;

    public static final int NO_OVERRIDE_LOG_LEVEL = -1;
    /**
     * A value of -1 leaves each entry's own level unchanged. Any other value replaces the level of
     * every forwarded entry.
     */
    int logLevel = NO_OVERRIDE_LOG_LEVEL;

    /**
     * getMessageId indexes this array by level: 0 gives C and 4 gives D. Levels above 4 use V
     * followed by lev - 4, so level 5 prints "V1" and level 6 prints "V2".
     */
    static final String[] LEVELSUFFIX = { "C", "E", "W", "I", "D", "V" };
    public SCCLogManager() {
        ismgr = JournalLog.getManager();
        isprd = ismgr.createProducer();
    }

    public SCCLogManager(int logLevel) {
        this();
        this.logLevel = logLevel;
    }

    public JournalLogProducer createProducer() {

        return new JournalLogProducer() {

                   public void logEntry(
        String bundle,
        String productId,
        int majorCode,
        int minorCode,
        int level,
        String dfltTxt,
        Object[] parms,
        boolean lookupByMajor) {
            // The lookupByMajor flag is dropped, so both overloads follow the same path.
            logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
        }

        public void logEntry(
        String bundle,
        String productId,
        int majorCode,
        int minorCode,
        int level,
        String dfltTxt,
        Object[] parms) {
            // The audit check uses the entry's original level, because the override is applied
            // afterwards. For example, with logLevel 4, an entry at level 1 is still audited and
            // is then forwarded at level 4.
            if (level <= 1) {
                // Also write error messages to the audit error log.
                String stacktrace = null;
                // Only the first Throwable is converted. The replacement is written into the
                // caller's parms array, so the forwarded entry also carries the formatted string
                // rather than the Throwable.
                for (int i = 0; (parms != null && i < parms.length); i++) {
                    if (parms[i] instanceof Throwable) {
                        stacktrace = getStackTrace((Throwable)parms[i]);
                        parms[i] = formatErrorMsg((Throwable)parms[i]);
                        break;
                    }
                }
                JournalLogEntry entry = new SCCLogEntry(
                    bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
                AuditLogManager.errorLog(stacktrace, entry.getMessage());
            }
            if (logLevel != NO_OVERRIDE_LOG_LEVEL) {
                level = logLevel;
            }
            isprd.logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms);
        }

        // Listeners are reported for every code, so callers that check this never skip an entry.
        public boolean anyListeners(String bundle, int majorCode, int minorCode) {
            return true;
        }
    };
    }

    /**
     * This manager only produces entries. Asking it for a consumer or registering a failure
     * listener throws.
     */
    public JournalLogConsumer createConsumer() {
        throw new UnsupportedOperationException();
    }

    public void registerFailureNotify(JournalLogFailureListener listener) {
        throw new UnsupportedOperationException();
    }

    static class SCCLogEntry extends BasicLogEntry implements Serializable {

        String bundle;
        String productId;
        Integer major;
        Integer minor;
        Integer level;
        String dfltTxt;
        Object[] parms;

        public SCCLogEntry(
        String bundle,
        String productId,
        int majorCode,
        int minorCode,
        int level,
        String dfltTxt,
        Object[] parms) {
            this.bundle = bundle;
            this.productId = productId;
            this.dfltTxt = dfltTxt;
            this.parms = parms;
            major = new Integer(majorCode);
            minor = new Integer(minorCode);
            this.level = new Integer(level);
        }

        public String getMessage() {
            ResourceBundle b = null;
            String m = null;
            Locale loc = Locale.getDefault();
            try {
                if (bundle != null) {
                    // The bundle is looked up with the default locale and the key major.minor, for
                    // example "12.3" for codes 12 and 3. A missing bundle or key is caught and
                    // leaves m null.
                    b = ResourceBundle.getBundle(bundle, loc);
                    // must be able to get a resource base for this to work
                    m = b.getString(getBundleKey());
                }
            } catch (MissingResourceException x){
                // Let this one slide for now...
            }

            // If both the bundle text and the default text are missing, m stays null and format
            // falls back to listing the parameters.
            if (m == null && dfltTxt != null) {
                m = "Message not found in \"" + bundle + "\". " + dfltTxt;
            }

            return new String(format(m)).trim();
        }

        private String getBundleKey() {
            return major + "." + minor;
        }

        private String format(String msgformat) {
            String s = null;
            int iParms;
            if (parms == null) {
                iParms = 0;
            } else {
                iParms = parms.length;
            }
            if (msgformat != null) {
                // When productId is set, the message id is prefixed, giving for example
                // "[P.0012.0003E] text". When productId is null, the formatted pattern is used
                // alone.
                try {
                    MessageFormat mf = new MessageFormat(msgformat);
                    if (productId == null) {
                        s = mf.format(parms);
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append(getMessageId());
                        sb.append(" ");
                        sb.append(mf.format(parms));
                        s = sb.toString();
                    }
                } catch (Exception e) {
                    // If MessageFormat rejects the pattern or the arguments, the pattern is used
                    // unformatted, still with the id prefix when productId is set.
                    if (msgformat != null) {
                        if (productId == null) {
                            s = msgformat;
                        } else {
                            s = getMessageId() + " " + msgformat;
                        }
                    }
                }
            }
            // The fallback builds a pattern with one placeholder per parameter. For two parameters
            // it ends in " 0={0} 1={1}", and MessageFormat then fills in the values.
            if (s == null) {
                StringBuffer sb = new StringBuffer();
                sb.append(getMessageId());
                sb.append("  Message not found in \"");
                sb.append(bundle);
                sb.append("\".");
                for (int i = 0; i < iParms; i++) {
                    sb.append(" ");
                    sb.append(i);
                    sb.append("={");
                    sb.append(i);
                    sb.append("}");
                }
                MessageFormat mf = new MessageFormat(sb.toString());
                s = mf.format(parms);
            }
            return s;
        }

        private String getMessageId() {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append(productId);
            sb.append(".");
            appendIntPadded(sb, major, 4);
            sb.append(".");
            appendIntPadded(sb, minor, 4);
            // For example, productId "P", major 12, minor 3 and level 1 produce "[P.0012.0003E]".
            int lev = level.intValue();
            if (lev <= 4) {
                sb.append(LEVELSUFFIX[lev]);
            } else {
                // Levels above 4 get the last suffix plus the offset
                sb.append(LEVELSUFFIX[5]);
                sb.append(lev - 4);
            }
            sb.append("]");
            return new String(sb);
        }

        /**
         * The value is zero-padded on the left up to width: 12 becomes "0012", while 12345 is
         * appended unchanged.
         */
        private void appendIntPadded(StringBuffer sb, Integer in, int width) {
             String s = in.toString();
            int pads = width - s.length();
            if (pads > 0) {
                while (pads-- > 0) {
                    sb.append('0');
                }
            }
            sb.append(s);
        }
        
    } // SCCLogManager.SCCLogEntry

    /**
     * Captures the full printed stack trace, including causes, as a single string for the audit
     * log.
     */
    static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        return writer.toString();
    } // getStackTrace

    public static final int MAX_METHODS = 3;
    /**
     * Starts from the localized message, or the plain message if that is null, and appends the
     * exception class name. It then adds up to MAX_METHODS values from no-argument getters, as in
     * "timeout FooException Code = [5]". A null error gives null.
     */
    public static String formatErrorMsg(Throwable error) {
        if (error == null) {
            return null;
        }
        String msg = error.getLocalizedMessage();
        // Check to see if it has a bunch of 'get' methods and pull them.
        try {
            Class c = error.getClass();

            // Start out with the exception class name.
            if (msg == null) msg = error.getMessage();
            if (msg != null) msg += " " + c.getName();
            else msg = c.getName();

            // Check for 'get' methods up to MAX_METHODS number of times.
            //
            int hits = 0;
            // Only methods declared by the runtime class are scanned, not those it inherits.
            // Reflection does not guarantee their order, so which getters fill the three slots is
            // not fixed.
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; (methods != null && i < methods.length && hits < MAX_METHODS); i++) {
                Method m = methods[i];

                // Filter out the message methods, we've all 'seen' the message...
                if (m.getName().equals("getMessage") ||
                    m.getName().equals("getLocalizedMessage")) {
                    // message - we already had it
                    continue;
                }

                // Quite simple to start with.
                Class rt = m.getReturnType();
                // isPrimitive is also true for void, so a no-argument void method whose name
                // starts with "get" is invoked too, and its value prints as null.
                if (rt == String.class  || rt.isPrimitive()) {
                    // Accept only no args for now
                    Class[] args = m.getParameterTypes();
                    if (args.length == 0) {
                        String name = m.getName();
                        if (name.length() > 3 && name.startsWith("get")) {
                            // Try to get the value of it...
                            hits++;
                            try {
                                msg += " " + name.substring(3) + " = [" + m.invoke(error) + "]";
                            } catch (Exception ee) {
                                // Let it go...
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore failures while inspecting the exception; return the message.
        }

        // If reflection fails partway, the text built so far is returned.
        return msg;
    } // formatErrorMsg

    /**
     * Restores logLevel; ismgr and isprd are obtained again from the server's journal log.
     */
    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException {
        // Reads the single int that writeObject wrote, then fetches new delegates so that
        // producers work after deserialization.
        logLevel = s.readInt();
        ismgr = JournalLog.getManager();
        isprd = ismgr.createProducer();
    }

    /**
     * @serialData Writes the log level.
     */
    private void writeObject(ObjectOutputStream s)
    throws IOException {
        // Only the override level is written. The delegate manager and producer are rebuilt on
        // read.
        s.writeInt(logLevel);
    }
}
