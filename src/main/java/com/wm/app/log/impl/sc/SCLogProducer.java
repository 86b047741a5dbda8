package com.wm.app.log.impl.sc;

import com.webmethods.sc.logging.log4j.GlobalizedEvent;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.wm.util.FacilityInfo;

import java.util.Locale;

/**
 * A producer of the common-logging manager. An entry without a bundle takes its facility's
 * bundle (from facility_info); its text is resolved with CLASS_LOADER, so bundles of packages
 * are found. The logger of an entry is product.major, e.g. ISS.0026.
 */
public class SCLogProducer implements JournalLogProducer {

    /** The class loader bundles are looked up with; the server sets its own. */
    public static ClassLoader CLASS_LOADER = SCLogProducer.class.getClassLoader();

    /** Gives the bundle and product of a facility when an entry names none. */
    public static FacilityInfo facility_info = null;

    private final SCLogManager manager;

    public SCLogProducer(SCLogManager manager) {
        this.manager = manager;
    }

    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms) {
        logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, true);
    }

    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level,
            String dfltTxt, Object[] parms, boolean lookupByMajor) {
        FacilityInfo fi = facility_info;
        // Bundle and product are filled from facility_info only when missing and only if it is
        // set; otherwise they stay null.
        if (bundle == null && fi != null)
            bundle = fi.getBundleName(majorCode);
        if (productId == null && fi != null)
            productId = fi.getComponentId(majorCode);
        // Read once, so the entry resolves its text with the loader current at log time.
        final ClassLoader loader = CLASS_LOADER;
        BasicLogEntry entry = new BasicLogEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, lookupByMajor) {
            public String getMessage() {
                return messageId() + " " + text(Locale.getDefault(), loader);
            }
        };
        entry.setSystemId(manager.getId());
        String sub = pad(majorCode);
        // E.g. major 26, minor 5 gives "26.5" or "5"; the layout takes the part after the last dot
        // either way.
        String key = lookupByMajor ? majorCode + "." + minorCode : String.valueOf(minorCode);
        // the event carries the resolved text (no substitutions left), so layouts need no lookup
        String text = entry.getMessage();
        // Drops the message id up to the first ']' and keeps the text; without a ']' the whole
        // message stays.
        text = text.substring(text.indexOf(']') + 1).trim();
        GlobalizedEvent ev = new GlobalizedEvent(productId, sub, key, bundle, text, null);
        // A null product gives a logger named like ".0026".
        manager.publish((productId == null ? "" : productId) + "." + sub, ev, entry);
    }

    public boolean anyListeners(String bundle, int majorCode, int minorCode) {
        return manager.hasConsumers();
    }

    /**
     * Left-pads to four digits: 26 gives 0026; longer numbers are kept whole.
     */
    static String pad(int n) {
        String s = String.valueOf(n);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < 4; i++)
            sb.append('0');
        return sb.append(s).toString();
    }
}
