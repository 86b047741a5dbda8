/*
 * Orders wrapped audit records by the wrapper's compareTo, ascending or, for a reverse read,
 * descending. wrapIDataList and unwrapIDataList convert between IData lists and wrapper lists
 * around a sort.
 */
package com.wm.app.b2b.server.audit.reader;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AuditLogRecordComparator implements Comparator {

    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;

    /**
     * Holds ASCENDING or DESCENDING; the private no-argument constructor leaves it at 0, which is
     * DESCENDING.
     */
    int order; 

    public AuditLogRecordComparator(boolean reverse) {
        if(reverse) {
            order = DESCENDING;
        }else{
            order = ASCENDING;
        }
    }
    
    private AuditLogRecordComparator() {}
    
    /**
     * Drops null records and those without a non-empty AuditTimestamp, so the result can be
     * shorter than the input.
     */
    public List<ComparableAuditLogRecord> wrapIDataList(List<IData> records) {
        List<ComparableAuditLogRecord> newList = new ArrayList<ComparableAuditLogRecord>();
        for (IData record : records) {
            if (record != null &&
                    ValuesEmulator.getNonEmptyString(record, AuditLogReader.AUDIT_TIMESTAMP) != null) {
                newList.add(new ComparableAuditLogRecord(record));
            }
        }
        return newList;
    }

    public List<IData> unwrapIDataList(List<ComparableAuditLogRecord> records) {
        List<IData> newList = new ArrayList<IData>();
        for (ComparableAuditLogRecord record : records) {
            newList.add(record.getLogRecord());
        }
        return newList;
    }

    public int compare( Object o1, Object o2 ) {
        if (order == ASCENDING) {
            return ((ComparableAuditLogRecord)o1).compareTo(o2);
        }
        return -1 * (((ComparableAuditLogRecord)o1).compareTo(o2));
    }

    /*
     * comparators with the same order are equal
     */
    public boolean equals(Object o) {
        // Equality depends only on order, so two comparators built with the same reverse flag
        // compare equal.
        if (o instanceof AuditLogRecordComparator && order == ((AuditLogRecordComparator)o).order) {
            return true;
        }
        return false;
    }
}
