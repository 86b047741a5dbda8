package com.wm.app.audit;

import com.wm.data.IData;

/**
 * IAuditReader -- methods required to read audits from an audit store.
 *
 */
public interface IAuditReader {
    /** Read the last nRecords audit records */
    public IData[] readAuditEntries(int nRecords, boolean isCoreAudit) 
		    throws AuditException;

    /** Read nRecords's worth of audit records from store starting from begFrom to endTo where 
     * the timestamp is inclusive - [begFrom, endTo] */
    public IData[] readAuditEntries(int nRecords, boolean isCoreAudit, 
				    String begFrom, String endTo) 
		    throws AuditException;
}
