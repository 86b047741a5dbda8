package wm.server;

import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.util.Arrays;

/**
 * Administration and resource-monitoring services of the server's messaging triggers.
 */
public final class triggers {

	/**
	 * Suspends document retrieval and processing (retrievalSuspend, processingSuspend: each
	 * unless "false") of the triggers named in triggerNameList, "all" standing for every trigger;
	 * with persistChange "true" the change is kept in the trigger's settings. Server.shutdown
	 * invokes it before the subsystems stop, and a serial trigger that suspends on error for itself.
	 */
	public static final void suspendTrigger(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		// one name given as a plain value is a list of one
		Object list = IDataUtil.get(c, "triggerNameList");
		// A single String would read as no list with getStringArray, so it is wrapped as a list of
		// one.
		String[] names = list instanceof String ? new String[] { (String) list } : IDataUtil.getStringArray(c, "triggerNameList");
		// Both kinds of suspension are on unless they are explicitly "false"; persisting is off
		// unless it is explicitly "true".
		boolean retrieval = !"false".equalsIgnoreCase(IDataUtil.getString(c, "retrievalSuspend"));
		boolean processing = !"false".equalsIgnoreCase(IDataUtil.getString(c, "processingSuspend"));
		boolean persist = "true".equalsIgnoreCase(IDataUtil.getString(c, "persistChange"));
		c.destroy();
		// With no names at all, nothing is suspended.
		if (names == null) {
			return;
		}
		// "all" anywhere in the list replaces the whole list; the other names given with it are
		// ignored.
		if (Arrays.asList(names).contains("all")) {
			names = TriggerManagementUtil.getTriggerList();
		}
		for (String name : names) {
			TriggerFacade facade = new TriggerFacade(name);
			if (retrieval) {
				facade.setRetrievalSuspended(true, persist);
			}
			if (processing) {
				facade.setProcessingSuspended(true, persist);
			}
		}
	}

	/**
	 * The resource-monitoring service of triggers whose document history database failed:
	 * isAvailable "true" once its functional alias gives a connection again.
	 */
	public static final void monitorHistoryDB(IData pipeline) throws ServiceException {
		available(pipeline, MessageHistoryJDBCHandler.DEFAULT_ALIAS);
	}

	/**
	 * The resource-monitoring service of triggers suspended because their audit logging failed:
	 * isAvailable "true" once the audit database's functional alias gives a connection again.
	 */
	public static final void monitorAuditSubsystemDB(IData pipeline) throws ServiceException {
		available(pipeline, AuditConfigConstants.ISCOREAUDIT_FUNC_ALIAS);
	}

	private static void available(IData pipeline, String alias) {
		boolean up;
		try {
			Connection conn = JDBCConnectionManager.getConnection(alias);
			// The connection is given back at once, since the only question is whether one can be
			// had.
			up = conn != null;
			if (up) {
				JDBCConnectionManager.releaseConnection(alias, conn);
			}
		} catch (Exception e) {
			// Any failure to connect counts as unavailable; this service itself never fails.
			up = false;
		}
		IDataCursor c = pipeline.getCursor();
		// isAvailable is the string "true" or "false", not a boolean.
		IDataUtil.put(c, "isAvailable", String.valueOf(up));
		c.destroy();
	}
}
