package COM.activesw.api.client;

/**
 * Stand-in for the Broker client library's BrokerPacked helpers; only the event type name check is
 * offered.
 */
public class BrokerPacked {

    /**
     * An event type name is one or more "::" separated parts, each a letter or underscore followed
     * by letters, digits or underscores, e.g. "Sales::Order_1".
     */
    public static void validateEventTypeName(String name) throws BrokerException {
        if (name == null || name.length() == 0) {
            throw new BrokerException("Event type name is empty");
        }
        String[] parts = name.split("::", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean ok = p.length() > 0
                    && (Character.isLetter(p.charAt(0)) || p.charAt(0) == '_');
            for (int j = 1; ok && j < p.length(); j++) {
                char c = p.charAt(j);
                ok = Character.isLetterOrDigit(c) || c == '_';
            }
            if (!ok) {
                throw new BrokerException("Invalid event type name: " + name);
            }
        }
    }
}
