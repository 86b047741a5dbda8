/*
 * Records server errors as audit records and reads them back for display. On write, it checks that
 * logging is enabled and that the current invocation wants exception events. It then picks the
 * invocation's audit runtime, or the manager's runtime when there is no context. The stack trace,
 * message and service name are cut by UTF-8 byte length, the service call stack is added, the
 * record is published and an ErrorEvent is sent. On read, the multi-line text fields are split
 * into arrays of lines.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;

public class ErrorAuditLogger extends AbstractAuditLogger {

    private static final String UTF_8 = "UTF-8";

    public ErrorAuditLogger() throws AuditException {
        super("Error Logger");
    }

    @Override
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        // Each returned entry is changed in place before the array is handed back.
        IData[] entries = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
        IDataCursor cursor;

        for (IData entry : entries) {
            cursor = entry.getCursor();
            if (cursor.first("ErrorMessage")) {
                String msg = (String) cursor.getValue();
                // A null message becomes an empty array, because stringToArray turns null into a
                // zero-length array.
                cursor.setValue(stringToArray(msg));
            }
            if (cursor.first("ErrStackTrace")) {
                String stack = (String) cursor.getValue();
                cursor.setValue(stringToArray(stack));
            }

            if (cursor.first("ServiceStack")) {
                String stack = (String) cursor.getValue();
                // A null service stack is kept as null rather than turned into an empty array,
                // which differs from the two fields above.
                cursor.setValue(stack == null ? null : stringToArray(stack));
            }

            AuditUtils.replaceNullValue(cursor, "ParentContextID");

            cursor.destroy();
        }
        return entries;
    }

    /**
     * StringTokenizer drops empty lines, so "a\n\nb" becomes {"a", "b"} rather than three
     * elements.
     */
    private String[] stringToArray(String str) {
        String[] arr;

        if (str == null) {
            arr = new String[0];
        } else {
            StringTokenizer tokenizer = new StringTokenizer(str, "\n");
            int lines = tokenizer.countTokens();
            arr = new String[lines];
            for (int j = 0; j < lines; j++) {
                arr[j] = tokenizer.nextToken();
            }
        }
        return arr;
    }

    public void writeLog(String stackTrace, String message, String nodeName) {

        // The enablement check comes first, so nothing else is done when the logger is off.
        if (!isLoggerEnabled()) {
            return;
        }

        IAuditRuntime auditRt = null;

        InvokeState invokeState = InvokeState.getCurrentState();
        // Without an invocation state the exception-events check is skipped and the manager's
        // runtime is used.
        if (invokeState != null) {
            // An invocation that has exception events turned off logs nothing.
            if (!invokeState.getExceptionEvents()) {
                return;
            }
            auditRt = invokeState.getAuditRuntime();
        }
        IData audit = null;
        try {
            // A runtime with an empty context stack is replaced by the manager's runtime, which
            // gets a fresh context pushed.
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                auditRt.pushContext();
            }

            audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();
            cursor.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.ErrorRecordType");

            // values longer than their column are cut, leaving room for the truncation marker
            byte[] barray = null;
            try {
                if (stackTrace != null) {
                    barray = stackTrace.getBytes(UTF_8);
                    // Length is measured in UTF-8 bytes, not characters. The cut length of 1986
                    // plus the 14 characters of "...<truncated>" gives 2000, the threshold tested
                    // here.
                    if (barray.length > 2000) {
                        String trimStackTrace = byteTrim(stackTrace, 1986);
                        cursor.insertAfter("ErrStackTrace", trimStackTrace);
                    } else {
                        cursor.insertAfter("ErrStackTrace", stackTrace);
                    }
                }
                if (message != null) {
                    barray = message.getBytes(UTF_8);
                    if (barray.length > 1024) {
                        // 1010 bytes plus the 14-character marker gives the 1024 threshold.
                        String trimMessage = byteTrim(message, 1010);
                        cursor.insertAfter("ErrorMessage", trimMessage);
                    } else {
                        cursor.insertAfter("ErrorMessage", message);
                    }
                }
                if (nodeName != null) {
                    barray = nodeName.getBytes(UTF_8);
                    if (barray.length > 256) {
                        // 242 bytes plus the 14-character marker gives the 256 threshold.
                        String trimNodeName = byteTrim(nodeName, 242);
                        cursor.insertAfter("ServiceName", trimNodeName);
                    } else {
                        cursor.insertAfter("ServiceName", nodeName);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Server.logError(e);
            }
            // Uses the possibly null invocation state; null yields no ServiceStack field.
            String svcStack = getServiceStack(invokeState);
            if (svcStack != null) {
                cursor.insertAfter("ServiceStack", svcStack);
            }

            // The cursor is released before the record is published.
            cursor.destroy();
            auditRt.publishAudit(audit);

            // The event carries the original, untrimmed values, not the truncated ones stored in
            // the record.
            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ErrorEvent")) {
                ErrorEvent event = new ErrorEvent(stackTrace, message, nodeName);
                EventManager.sendEvent(event);
            }

        } catch (AuditException ae) {
            // A null audit means the failure came before the record was built, for example when
            // pushing the context, so only the exception is journaled. Otherwise the record is
            // journaled with it.
            if (audit == null) {
                JournalLogger.logError(9998, 95, new Object[] { ae, Strings.getErrorText(ae, false) });
            } else {
                JournalLogger.logError(10, 95, new Object[] { audit, ae, Strings.getErrorText(ae, false) });
            }
        } catch (Exception e) {
            JournalLogger.logError(9998, 95, e, Strings.getErrorText(e, false));
        }
    }

    /**
     * The marker is ASCII, so the result can exceed the cut by at most 14 bytes.
     */
    private static String byteTrim(String trimData, int length) {
        String trimmed = subStringByte(trimData, UTF_8, length);
        return trimmed + "...<truncated>";
    }

    private static String subStringByte(String str, String encoding, int length) {
        if (str == null) {
            return null;
        }
        if (encoding == null) {
            encoding = UTF_8;
        }
        byte[] bytes = null;
        try {
            bytes = str.getBytes(encoding);
        } catch (UnsupportedEncodingException ex) {
            try {
                encoding = UTF_8;
                bytes = str.getBytes(encoding);
            } catch (UnsupportedEncodingException ex1) {
            }
        }
        // A string shorter than the limit in bytes comes back unchanged; one exactly at the limit
        // goes on and is rebuilt whole by the loop.
        if (bytes.length < length) {
            return str;
        }
        // Equal byte and character counts mean every character is one byte, so a character
        // substring is also the exact byte prefix.
        if (bytes.length == str.length()) {
            return str.substring(0, length);
        }
        CharacterIterator itr = new StringCharacterIterator(str);
        StringBuilder strb = new StringBuilder();
        int cur_length = 0;

        String s;
        byte[] bytearray = null;

        // Characters are added while the running byte total stays within the limit. With limit 2,
        // "aé" gives "a", because "é" needs 2 more bytes and 1 + 2 > 2.
        for (char ch = itr.first(); ch != CharacterIterator.DONE; ch = itr.next()) {
            s = new String(new char[] { ch });

            try {
                bytearray = s.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
            }
            // A surrogate pair is encoded and counted as one unit so it is never split. A high
            // surrogate at the very end stops the loop and is dropped.
            if (Character.isHighSurrogate(ch)) {
                char high = ch;
                ch = itr.next();
                if (ch == CharacterIterator.DONE) {
                    break;
                }
                try {
                    s = new String(new char[] { high, ch });
                    bytearray = s.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                }

            }

            if (cur_length + bytearray.length > length) {
                break;
            }
            cur_length += bytearray.length;
            strb.append(s);
        }

        return strb.toString();
    }

    /**
     * Builds one line per call-stack frame, in the form service(path). The parentheses are left
     * out only when the path is the empty string. Returns null when there is no invocation state,
     * no error info or no frames.
     */
    private String getServiceStack(InvokeState invokeState) {
        if (invokeState == null) {
            return null;
        }
        StringBuffer output = new StringBuffer();

        Values errorInfo = invokeState.getErrorInfo();
        if (errorInfo != null) {
            IData ei = (IData) errorInfo.get("$errorInfo");
            // The $errorInfo entry is read without a null check once the error info is present.
            IDataCursor eiCursor = ei.getCursor();
            @SuppressWarnings("unchecked")
            Stack<Values> callStack = (Stack<Values>) IDataUtil.get(eiCursor, "$callStack");
            eiCursor.destroy();

            if ((callStack != null) && (callStack.size() > 0)) {
                Iterator<Values> stackIter = callStack.iterator();
                while (stackIter.hasNext()) {
                    Values stackFrame = stackIter.next();
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(stackFrame.get("$service"));
                    String path = stackFrame.getString("$currentPath");
                    if (!"".equals(path)) {
                        output.append('(');
                        output.append(stackFrame.get("$currentPath"));
                        output.append(')');
                    }
                }
            }
        }
        return output.length() == 0 ? null : output.toString();
    }
}
