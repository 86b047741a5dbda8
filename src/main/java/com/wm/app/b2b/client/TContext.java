package com.wm.app.b2b.client;

import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.util.tx.TXJobException;

import java.io.Writer;

/**
 * A guaranteed-delivery client context. Its outbound jobs are run by the process's job manager,
 * which init starts over a job directory.
 */
public class TContext extends BaseContext {

    public TContext() {
    }

    /** Starts the job manager over the job directory, without a log. */
    public static void init(String jobDir) throws ServiceException {
        // The same as resetJobMgr with neither a log file nor a writer.
        resetJobMgr(jobDir, null, null);
    }

    /** Starts the job manager again, over the job directory, logging to the writer. */
    public static void resetJobMgr(String jobDir, String logFile, Writer log) throws ServiceException {
        try {
            // A TXJobException is rethrown as ServiceException, so callers catch a single type.
            TXRmtJobMgr.init(jobDir, logFile, log);
        } catch (TXJobException e) {
            throw new ServiceException(e);
        }
    }

    /** Stops the job manager; without force it refuses while jobs are pending. */
    public static void shutdown(boolean force) throws ServiceException {
        try {
            TXRmtJobMgr.shutdown(force);
        } catch (TXJobException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Only clears the connected flag. The process-wide job manager keeps running until shutdown.
     */
    public void disconnect() {
        super.disconnect();
    }
}
