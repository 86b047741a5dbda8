/*
 * Static helpers shared by the audit loggers. They turn numeric codes into display text from a
 * resource bundle keyed by a prefix plus the number, and they normalise empty values in audit
 * entries. They also render stack traces and convert between a connection alias and its URI.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.b2b.server.resources.AuditDecodeBundle;
import com.wm.data.IDataCursor;

public class AuditUtils {

    private static AuditDecodeBundle _decodeTable = new AuditDecodeBundle();

    public static String getStatusAsString(int status) {
        return getDecodedString("STATUS", status);
    }

    public static String getTxStatusAsString(int status) {
        return getDecodedString("TXSTATUS", status);
    }

    public static String getDecodedString(String keyRoot, int value) {
        // When keyRoot is null, the literal text "null" is returned without any lookup.
        String result = "null";
        if (keyRoot != null) {
            // Status 3 with root "STATUS" looks up the key "STATUS3".
            String key = keyRoot + Integer.toString(value);
            result = (String) _decodeTable.handleGetObject(key);
        }
        return result;
    }

    public static void replaceValue(IDataCursor cursor, String name, String key) {
        if (cursor.first(name)) {
            int intValue = 0;
            String text = (String) cursor.getValue();
            try {
                // Text that is not an integer decodes as code 0.
                intValue = Integer.parseInt(text);
            } catch (NumberFormatException ignore) {
            }
            cursor.setValue(AuditUtils.getDecodedString(key, intValue));
        }
    }

    public static void replaceNullValue(IDataCursor cursor, String name) {
        if (cursor.first(name)) {
            String msg = (String) cursor.getValue();
            // A null, an empty string or "NULL" in any letter case is replaced with the bundle's
            // NULLVALUE0 text.
            if ((msg == null) || (msg.length() == 0) || msg.equalsIgnoreCase("NULL")) {
                msg = AuditUtils.getDecodedString("NULLVALUE", 0);
            }
            cursor.setValue(msg);
        }
    }

    public static String stackTraceToString(Throwable throwable) {

        // Each frame goes on its own line, indented with a tab and prefixed by "at".
        final String EOL = "\n\tat ";

        StringBuilder sb = new StringBuilder();
        sb.append(throwable.getClass().getName());
        sb.append(": ");
        sb.append(throwable.getLocalizedMessage());

        StackTraceElement[] trace = throwable.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            sb.append(EOL);
            sb.append(trace[i].toString());
        }
        return sb.toString();
    }

    public static String getConnectionAlias(String uri) {
        if (uri != null) {
            // Returns everything after the last slash; a URI with no slash is returned whole.
            return uri.substring(uri.lastIndexOf("/") + 1);
        }
        return null;
    }

    public static String createUriFromConnectionAlias(String connectionAlias) {
        // Prefixes the alias, which is the reverse of getConnectionAlias for an alias that
        // contains no slash.
        return "java:webmethods/um/" + connectionAlias;
    }

}
