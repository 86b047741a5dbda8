package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerException: the checked exception every call on
 * the in-process broker (see LocalBroker) may throw.
 */
public class BrokerException extends Exception {

    public BrokerException(String msg) {
        super(msg);
    }

    /** The exception as text; the stand-in's messages come in one language, whatever the locale. */
    public String toString(java.util.Locale locale) {
        return toString();
    }
}
