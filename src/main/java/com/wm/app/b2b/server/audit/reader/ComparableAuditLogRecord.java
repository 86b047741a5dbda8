/*
 * Wraps an audit log record and caches its AuditTimestamp string at construction, so records sort
 * by that string alone.
 */
package com.wm.app.b2b.server.audit.reader;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ComparableAuditLogRecord implements Comparable {
    IData logRecord;
    String timestamp;
    
    public ComparableAuditLogRecord(IData rec) {
        logRecord = rec;
        timestamp = ValuesEmulator.getNonEmptyString(rec, "AuditTimestamp");
    }
    
    IData getLogRecord() { return logRecord; }
    
    String getTimestamp() { return timestamp; }
    
    public int compareTo(Object obj) {
        ComparableAuditLogRecord that = (ComparableAuditLogRecord)obj;
        // Compares character by character, so a timestamp starting "10" sorts before one starting
        // "9".
        return timestamp.compareTo(that.timestamp);
    }
}
