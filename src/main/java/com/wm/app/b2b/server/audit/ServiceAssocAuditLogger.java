/*
 * Reads service-association audit entries through the inherited auditReader and, before returning
 * them, runs AuditUtils.replaceValue on each entry's Status and System fields with the STATUS and
 * SYSTEM keys.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class ServiceAssocAuditLogger extends AbstractAuditLogger {
    
    /**
     * Creates a new ServiceAssocAuditLogger
     */
    public ServiceAssocAuditLogger() 
			throws AuditException {        
		super("ServiceAssoc Logger");
    } 
	
	
	@Override
	public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
		IData[] svcList = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
		
		for (IData svc : svcList) {
			IDataCursor srvCsr = svc.getCursor();
			AuditUtils.replaceValue(srvCsr, "Status", "STATUS");			
			AuditUtils.replaceValue(srvCsr, "System", "SYSTEM");
			// Each entry's cursor is released before the loop moves on to the next entry.
			srvCsr.destroy();
		}	
		return svcList;		
	}
    
}
