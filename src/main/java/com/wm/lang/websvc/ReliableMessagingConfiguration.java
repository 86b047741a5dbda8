package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.ValidationException;

/**
 * The WS-ReliableMessaging settings of the server or of an endpoint alias: whether it is on,
 * how sequences are acknowledged, retransmitted and timed out, and where sequence state is
 * stored.
 */
public class ReliableMessagingConfiguration
{
    /** Where sequence state is kept. */
    public enum STORAGE_TYPE { NONPERSISTENT, DATABASE }

    /**
     * Defaults. isDefault compares against these, so changing one changes which stored settings
     * count as default.
     */
    private static final long DEF_RETRANSMISSION_INTERVAL = 6000;
    private static final long DEF_ACK_INTERVAL = 3000;
    private static final boolean DEF_EXP_BACKOFF = true;
    private static final int DEF_MAX_RETRANSMISSION = 10;
    /**
     * The inactivity and removal timeouts are counted in the unit their measure field names. The
     * other intervals carry no measure.
     */
    private static final long DEF_INACTIVITY_TIMEOUT = 60;
    private static final String DEF_INACTIVITY_MEASURE = "seconds";
    private static final long DEF_SEQ_REMOVAL_TIMEOUT = 600;
    private static final String DEF_SEQ_REMOVAL_MEASURE = "seconds";
    private static final long DEF_HOUSEKEEPING_INTERVAL = 60;
    private static final boolean DEF_IN_ORDER = true;

    /**
     * resetToDefault sets every field and setIData never assigns null, so the measures and the
     * storage type are never null.
     */
    private boolean enabled;
    private long retransmissionInterval;
    private long acknowledgementInterval;
    private boolean exponentialBackoff;
    private int maximumRetransmissionCount;
    private long inactivityTimeout;
    private String inactivityTimeoutMeasure;
    private long sequenceRemovalTimeout;
    private String sequenceRemovalTimeoutMeasure;
    private long houseKeepingInterval;
    private boolean invokeInOrder;
    private STORAGE_TYPE storageType;

    public ReliableMessagingConfiguration()
    {
        resetToDefault();
    }

    /**
     * Also restores enabled to false and storage to NONPERSISTENT, which have no DEF_ constant.
     */
    public void resetToDefault()
    {
        enabled = false;
        retransmissionInterval = DEF_RETRANSMISSION_INTERVAL;
        acknowledgementInterval = DEF_ACK_INTERVAL;
        exponentialBackoff = DEF_EXP_BACKOFF;
        maximumRetransmissionCount = DEF_MAX_RETRANSMISSION;
        inactivityTimeout = DEF_INACTIVITY_TIMEOUT;
        inactivityTimeoutMeasure = DEF_INACTIVITY_MEASURE;
        sequenceRemovalTimeout = DEF_SEQ_REMOVAL_TIMEOUT;
        sequenceRemovalTimeoutMeasure = DEF_SEQ_REMOVAL_MEASURE;
        houseKeepingInterval = DEF_HOUSEKEEPING_INTERVAL;
        invokeInOrder = DEF_IN_ORDER;
        storageType = STORAGE_TYPE.NONPERSISTENT;
    }

    /** True when every setting has its default value. */
    public boolean isDefault()
    {
        // An enabled configuration never counts as default, even when every other value matches.
        return !enabled && retransmissionInterval == DEF_RETRANSMISSION_INTERVAL
            && acknowledgementInterval == DEF_ACK_INTERVAL && exponentialBackoff == DEF_EXP_BACKOFF
            && maximumRetransmissionCount == DEF_MAX_RETRANSMISSION && inactivityTimeout == DEF_INACTIVITY_TIMEOUT
            && DEF_INACTIVITY_MEASURE.equals(inactivityTimeoutMeasure) && sequenceRemovalTimeout == DEF_SEQ_REMOVAL_TIMEOUT
            && DEF_SEQ_REMOVAL_MEASURE.equals(sequenceRemovalTimeoutMeasure) && houseKeepingInterval == DEF_HOUSEKEEPING_INTERVAL
            && invokeInOrder == DEF_IN_ORDER && storageType == STORAGE_TYPE.NONPERSISTENT;
    }

    /**
     * Sets the configuration from IData; absent keys keep their value. Negative numbers and
     * unknown measures or storage types are refused.
     */
    public void setIData(IData d) throws ValidationException
    {
        // A null map changes nothing, the same as a map with no keys.
        if (d == null)
            return;
        // Each key falls back to the current value, so a partial IData updates only the settings
        // it names.
        enabled = WSData.bool(d, "enabled", enabled);
        retransmissionInterval = positive(d, "retransmissionInterval", retransmissionInterval);
        acknowledgementInterval = positive(d, "acknowledgementInterval", acknowledgementInterval);
        exponentialBackoff = WSData.bool(d, "exponentialBackoff", exponentialBackoff);
        maximumRetransmissionCount = (int) positive(d, "maximumRetransmissionCount", maximumRetransmissionCount);
        inactivityTimeout = positive(d, "inactivityTimeout", inactivityTimeout);
        // Measures are stored lower-cased, so "Seconds" given as input later compares equal to the
        // default in isDefault.
        inactivityTimeoutMeasure = measure(d, "inactivityTimeoutMeasure", inactivityTimeoutMeasure);
        sequenceRemovalTimeout = positive(d, "sequenceRemovalTimeout", sequenceRemovalTimeout);
        sequenceRemovalTimeoutMeasure = measure(d, "sequenceRemovalTimeoutMeasure", sequenceRemovalTimeoutMeasure);
        houseKeepingInterval = positive(d, "houseKeepingInterval", houseKeepingInterval);
        invokeInOrder = WSData.bool(d, "invokeInOrder", invokeInOrder);
        // An absent or empty storageType keeps the current one. The name is matched
        // case-insensitively against the enum, e.g. "database" gives DATABASE.
        String st = WSData.str(d, "storageType");
        if (st != null && st.length() > 0) {
            try {
                storageType = STORAGE_TYPE.valueOf(st.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new ValidationException("Unknown storage type: " + st);
            }
        }
    }

    /**
     * Zero is accepted. Blank or whitespace-only text means absent and returns def. Surrounding
     * spaces are trimmed, e.g. " 30 " gives 30.
     */
    private static long positive(IData d, String key, long def) throws ValidationException
    {
        String s = WSData.str(d, key);
        if (s == null || s.trim().length() == 0)
            return def;
        try {
            long v = Long.parseLong(s.trim());
            if (v < 0)
                throw new ValidationException(key + " must not be negative: " + s);
            return v;
        } catch (NumberFormatException e) {
            throw new ValidationException(key + " is not a number: " + s);
        }
    }

    /**
     * Unlike positive, the text is not trimmed, so " seconds" or a spaces-only value is refused
     * rather than taken as absent.
     */
    private static String measure(IData d, String key, String def) throws ValidationException
    {
        String s = WSData.str(d, key);
        if (s == null || s.length() == 0)
            return def;
        String m = s.toLowerCase();
        if (!m.equals("seconds") && !m.equals("minutes") && !m.equals("hours") && !m.equals("days"))
            throw new ValidationException(key + " must be seconds, minutes, hours or days: " + s);
        return m;
    }

    /**
     * Writes every setting as text under the keys setIData reads, so setIData(getIData())
     * reproduces this configuration.
     */
    public IData getIData()
    {
        IData d = IDataFactory.create();
        WSData.put(d, "enabled", String.valueOf(enabled));
        WSData.put(d, "retransmissionInterval", Long.toString(retransmissionInterval));
        WSData.put(d, "acknowledgementInterval", Long.toString(acknowledgementInterval));
        WSData.put(d, "exponentialBackoff", String.valueOf(exponentialBackoff));
        WSData.put(d, "maximumRetransmissionCount", Integer.toString(maximumRetransmissionCount));
        WSData.put(d, "inactivityTimeout", Long.toString(inactivityTimeout));
        WSData.put(d, "inactivityTimeoutMeasure", inactivityTimeoutMeasure);
        WSData.put(d, "sequenceRemovalTimeout", Long.toString(sequenceRemovalTimeout));
        WSData.put(d, "sequenceRemovalTimeoutMeasure", sequenceRemovalTimeoutMeasure);
        WSData.put(d, "houseKeepingInterval", Long.toString(houseKeepingInterval));
        WSData.put(d, "invokeInOrder", String.valueOf(invokeInOrder));
        WSData.put(d, "storageType", storageType.name());
        return d;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public long getRetransmissionInterval()
    {
        return retransmissionInterval;
    }

    public long getAcknowledgementInterval()
    {
        return acknowledgementInterval;
    }

    public boolean getExponentialBackoff()
    {
        return exponentialBackoff;
    }

    public int getMaximumRetransmissionCount()
    {
        return maximumRetransmissionCount;
    }

    public long getInactivityTimeout()
    {
        return inactivityTimeout;
    }

    public String getInactivityTimeoutMeasure()
    {
        return inactivityTimeoutMeasure;
    }

    public long getSequenceRemovalTimeout()
    {
        return sequenceRemovalTimeout;
    }

    public String getSequenceRemovalTimeoutMeasure()
    {
        return sequenceRemovalTimeoutMeasure;
    }

    public long getHouseKeepingInterval()
    {
        return houseKeepingInterval;
    }

    public boolean getInvokeInOrder()
    {
        return invokeInOrder;
    }

    public STORAGE_TYPE getStorageType()
    {
        return storageType;
    }
}
