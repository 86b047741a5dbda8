package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TXJobMgr;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.tx.TXJobException;

/**
 * The server side of guaranteed delivery: a client starts a job, executes a service in it (a
 * repeated execute gets the saved result), ends it, and restarts a job it lost, through TXJobMgr.
 * The manager runs only when guaranteed delivery is licensed; otherwise these services refuse.
 */
public final class tx {

	/**
	 * WmRoot's startup service (skipped in quiesce mode, where GDQuiesceHandler starts the manager
	 * on resume): starts TXJobMgr where guaranteed delivery is licensed.
	 */
	public static final void init(IData pipeline) throws ServiceException {
		// Without the license the manager is never started, so jobMgr() refuses every other
		// service of this class.
		if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
			try {
				TXJobMgr.init();
			} catch (TXJobException e) {
				throw new ServiceException(e);
			}
		}
	}

	/** Starts a job kept for "ttl" minutes (0 or none: the server's default). Returns "tid". */
	public static final void start(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			// A missing ttl is 0, which gives the server's default lifetime.
			IDataUtil.put(c, "tid", jobMgr().startJob(IDataUtil.getInt(c, "ttl", 0)));
		} catch (TXJobException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * Runs the service "svc" of the folder "ifc" on "input" in the job "tid", once: a later call
	 * returns the same "output".
	 */
	public static final void execute(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			IData input = IDataUtil.getIData(c, "input");
			// A missing input is sent as an empty document.
			IDataUtil.put(c, "output", jobMgr().executeJob(IDataUtil.getString(c, "tid"), IDataUtil.getString(c, "ifc"),
					IDataUtil.getString(c, "svc"), input == null ? IDataFactory.create() : input));
		} catch (TXJobException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/** Ends the job "tid". */
	public static final void end(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		jobMgr().endJob(IDataUtil.getString(c, "tid"));
		c.destroy();
	}

	/** Starts the job "tid" again, as new, for "ttl" minutes, after this server lost it. */
	public static final void restart(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		try {
			jobMgr().restartJob(IDataUtil.getString(c, "tid"), IDataUtil.getInt(c, "ttl", 0));
		} catch (TXJobException e) {
			throw new ServiceException(e);
		} finally {
			c.destroy();
		}
	}

	/**
	 * The manager is null when it was never started, for instance when guaranteed delivery is
	 * unlicensed.
	 */
	private static TXJobMgr jobMgr() throws ServiceException {
		TXJobMgr mgr = TXJobMgr.getInstance();
		if (mgr == null) {
			throw new ServiceException("Guaranteed delivery is not running on this server");
		}
		return mgr;
	}
}
