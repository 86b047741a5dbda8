/*
 * Hooks service completion so that, whether a service succeeds or fails, the attachment files
 * recorded for the current invocation are handed to the shared cached-files manager for deletion.
 */
package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.invoke.IServiceCompletionListener;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * This is a listener class that executes on completion of services.
 *
 */

public class MTOMCachedFilesListener implements IServiceCompletionListener {

    public int getPriorityID() {
	return 3;
    }

    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException {
	// Passing false leaves the decision to the invocation state's own cleanup flag instead of
	// forcing deletion.
	MTOMCachedFilesManager.current().deleteCachedFiles(false);
    }

    public void serviceSucceeded(IData pipeline) throws ServerException {
	MTOMCachedFilesManager.current().deleteCachedFiles(false);
    }

}
