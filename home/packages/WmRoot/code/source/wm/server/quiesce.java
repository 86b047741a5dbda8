package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeConstants;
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
		putReports(c, QuiesceModeManager.getInstance().goQuiet(timeout));
		c.destroy();
	}

	/** Leaves quiesce mode. Returns the handlers' "reports". */
	public static final void setActiveMode(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		putReports(c, QuiesceModeManager.getInstance().goActive());
		c.destroy();
	}

	/** Returns "mode": QUIESCE or ACTIVE. */
	public static final void getCurrentMode(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IDataUtil.put(c, "mode", QuiesceModeManager.getInstance().isQuiesceMode()
				? QuiesceModeConstants.MODE_QUIESCE : QuiesceModeConstants.MODE_ACTIVE);
		c.destroy();
	}

	private static void putReports(IDataCursor c, List<QuiesceAssetHandlerReport> reports) {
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
