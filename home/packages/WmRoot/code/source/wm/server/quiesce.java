package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * Quiesce mode of the running server, through QuiesceModeManager. In quiesce mode only WmRoot and
 * WmPublic stay enabled and only the quiesce port listens, so these services are how the server
 * leaves it.
 */
public final class quiesce {

	/**
	 * Enters quiesce mode; "timeout" (minutes, default 0) is how long to wait for running services
	 * first. Returns the handlers' "reports".
	 */
	public static final void setQuiesceMode(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		int timeout = IDataUtil.getInt(c, "timeout", 0);
		// The reports are put on the same cursor, back into the caller's pipeline.
		putReports(c, QuiesceModeManager.getInstance().goQuiet(timeout));
		c.destroy();
	}

	/** Leaves quiesce mode. Returns the handlers' "reports". */
	public static final void setActiveMode(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		putReports(c, QuiesceModeManager.getInstance().goActive());
		c.destroy();
	}

	/**
	 * Makes the port of alias "quiesceport" the quiesce port (an empty one clears it) and saves
	 * quiesce.cnf. Returns "status", "1" when the port does not qualify, and "message".
	 */
	public static final void setQuiescePort(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "quiesceport");
		// A missing alias is passed on as the empty string, which clears the quiesce port.
		boolean set = QuiesceModeManager.getInstance().setQuiescePort(alias == null ? "" : alias);
		// "0" when the port was set, "1" when it does not qualify.
		IDataUtil.put(c, "status", set ? "0" : "1");
		IDataUtil.put(c, "message", (set ? "Quiesce port set: " : "Not a valid quiesce port: ") + alias);
		c.destroy();
	}

	private static void putReports(IDataCursor c, List<QuiesceAssetHandlerReport> reports) {
		// Null reports leave "reports" out of the pipeline; an empty list gives an empty array.
		if (reports == null) {
			return;
		}
		IData[] out = new IData[reports.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = reports.get(i).getData();
		}
		IDataUtil.put(c, "reports", out);
	}
}
