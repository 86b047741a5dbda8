package com.wm.app.b2b.server.audit;

import com.zallador.is.oauth.OAuthUtil;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class SessionAuditLogger extends AbstractAuditLogger {

	public SessionAuditLogger() throws AuditException {
		super("Session Logger");
	}
	
	@Override
	public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
		IData[] sessList = auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
		
		for (IData session : sessList) {
			IDataCursor sesCsr = session.getCursor();
			AuditUtils.replaceValue(sesCsr, "SessionState", "STATUS");			
			// Entries are rewritten in place before the reader's array is returned, so callers see
			// the renamed state key and the normalized parent context.
			AuditUtils.replaceNullValue(sesCsr, "ParentContextID");
			sesCsr.destroy();
		}
		return sessList;		
	}	

	/**
	 * Writes a session audit entry. Note that this function will create a new context for writing
	 * the entry if necessary.
	 * @param status the status of the session
	 * @param ssnid the session id
	 * @param user the user who owns the session (or is doing the work)
	 * @param name the session name
	 * @param rpcs the number of rpcs executed in the session
	 * @param age the age of the session
	 */
	public void writeLog(int status, String ssnid, String user, String name, int rpcs, long age) {
		IAuditRuntime rt = null;
		// A disabled logger returns before any runtime lookup or context push.
		if(!isLoggerEnabled()) return;
		
		try {
			InvokeState state = InvokeState.getCurrentState();
			if(state != null) rt = state.getAuditRuntime(); 
			// With no current invoke state or an empty context stack, a fresh runtime and context
			// are used so the entry can still be published outside a service call.
			if(rt == null || rt.getContextStack().length < 1) {
				rt = AuditLogManager.getAuditRuntime();
				rt.pushContext();
			}
			
			IData entry = IDataFactory.create();
			IDataCursor csr = entry.getCursor();
			csr.insertAfter("AuditRecordType", "com.wm.app.b2b.server.audit.type.SessionRecordType");
			csr.insertAfter("SessionID", ssnid);
			csr.insertAfter("SessionState", status);
			// User and name are optional keys, left out rather than stored as null.
			if(user != null) csr.insertAfter("UserID", user);
			if(name != null) csr.insertAfter("SessionName", name);
			csr.insertAfter("Rpcs", rpcs);
			csr.insertAfter("Age", age);
			csr.insertAfter("ClientApplication", OAuthUtil.getCurrentClientId());
			csr.destroy();
			
			rt.publishAudit(entry);
		} catch (Exception e) {
			Server.logError(e);
		}
	}

}
