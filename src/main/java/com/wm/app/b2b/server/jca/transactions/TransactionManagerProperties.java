package com.wm.app.b2b.server.jca.transactions;

import com.wm.util.Config;

/**
 * The settings of a transaction manager: the default transaction timeout (seconds, 0 for none)
 * and whether the outcome of transactions with more than one resource is written to the XA
 * recovery store.
 */
public class TransactionManagerProperties {

    private int _transactionTimeout;
    private boolean _xaLogging;

    public TransactionManagerProperties() {
        // Defaults when the properties are unset: timeout 0 (none) and XA logging on.
        this(Config.getIntProperty(0, "watt.server.transaction.timeout"),
             Config.getBooleanProperty(true, "watt.server.transaction.xastore.performXALogging"));
    }

    public TransactionManagerProperties(int transactionTimeout, boolean xaLogging) {
        setTransactionTimeout(transactionTimeout);
        _xaLogging = xaLogging;
    }

    /** The default timeout in seconds; 0 means none. */
    public int getTransactionTimeout() {
        return _transactionTimeout;
    }

    public void setTransactionTimeout(int seconds) {
        // Negative values are clamped, so -5 becomes 0 and means no timeout; the two-argument
        // constructor goes through here too.
        _transactionTimeout = Math.max(0, seconds);
    }

    public boolean isXALoggingEnabled() {
        return _xaLogging;
    }

    public void setXALoggingEnabled(boolean enabled) {
        _xaLogging = enabled;
    }
}
