/*
 * Tracks attachment files that Axiom caches to disk and deletes them in the background. Each file
 * accessor made through create is recorded in the current invocation's private data, and the
 * completion listener that create registers later moves those recorded files onto a blocking
 * queue. One worker thread takes files off that queue and deletes them, putting back any file that
 * cannot be deleted yet while the manager is running. On construction it also queues every entry
 * already in the configured cache directory.
 */
package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.axiom.attachments.lifecycle.impl.FileAccessor;
import org.apache.axiom.attachments.lifecycle.impl.LifecycleManagerImpl;

/**
 * This class is used to keep track of attachment files cached by axis2 and to delete them.
 */

public class MTOMCachedFilesManager extends LifecycleManagerImpl{

    /**
     * Shared instance, built on the first call to current().
     */
    private static MTOMCachedFilesManager manager = null;

    private MTOMCachedFilesListener listener = null;

    /**
     * Shared by the producers (startup scan, deleteCachedFiles, retries in delete) and the single
     * worker thread that consumes it.
     */
    private BlockingQueue<File> cachedFilesQueue = null;

    private ExecutorService cleanupManager = null;

    /**
     * Controls both the worker loop and whether a failed deletion is retried by putting the file
     * back on the queue.
     */
    private boolean isRunning = true;

    private MTOMCachedFilesManager() {
	super();
	listener = new MTOMCachedFilesListener();
	cachedFilesQueue = new LinkedBlockingQueue<File>();
	cleanupManager = Executors.newSingleThreadExecutor();
	// The worker blocks on the empty queue until the startup scan below, or later cleanup,
	// supplies files.
	cleanupManager.execute(new CachedFilesDeleter());
	removeExistingCachedFiles();
    }

    public static MTOMCachedFilesManager current() {
	if (manager == null) {
	    manager = new MTOMCachedFilesManager();
	}
	return manager;
    }

    @Override
    public FileAccessor create(final String attachmentDir) throws IOException {
	FileAccessor accessor = super.create(attachmentDir);
	try {
	    // Registration happens on every accessor creation so that the running service's completion
	    // triggers cleanup; a ServerException is only logged and the accessor is still returned.
	    ServiceCompletionImpl.getInstance().addListener(listener);
	    putCachedFilesToInvokeState(accessor);
	} catch (ServerException e) {
	    JournalLogger.logError(9998, 88, e);
	}
	return accessor;
    }

    private void removeExistingCachedFiles() {
	// Reads the cache directory from configuration, falling back to the default location when no
	// value is set.
	String cachedFilesLocation = Config.getProperty(WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE,
		WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY);
	File f = new File(cachedFilesLocation);
	if (f.exists() && f.isDirectory()) {
	    // Every entry found, including subdirectories, is queued for deletion; a missing path or a
	    // plain file queues nothing.
	    cachedFilesQueue.addAll(Arrays.asList(f.listFiles()));
	}
    }

    private void putCachedFilesToInvokeState(FileAccessor accessor) {
        putCachedFilesToInvokeState(Arrays.asList(new File[]{accessor.getFile()}));
    }

    /**
     * Null or empty input is ignored, and without a current invocation state the files are not
     * recorded anywhere and so are not queued by deleteCachedFiles.
     */
    public static void putCachedFilesToInvokeState(final Collection<File> newFiles) {
        if (null == newFiles || newFiles.isEmpty()) {
            return;
        }
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            Collection<File> cachedFiles = (Collection<File>)state.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
            if (cachedFiles == null) {
                // A set means a file recorded twice for the same invocation is queued once per
                // deleteCachedFiles call.
                cachedFiles = new HashSet<File>();
                state.setPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY, cachedFiles);
            }
            cachedFiles.addAll(newFiles);
        }
    }

    /**
     * Queues the files recorded for the current invocation; with force false this happens only
     * when the invocation state's cleanUpMTOMCachedFiles returns true, and nothing happens without
     * a current state.
     */
    public void deleteCachedFiles(final boolean force) {
        InvokeState currentState = InvokeState.getCurrentState();
        if ((currentState != null) && (force || currentState.cleanUpMTOMCachedFiles())) {
            Collection<File> cachedFiles = (Collection<File>) currentState.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
            if ((cachedFiles != null) && cachedFiles.size() > 0) {
                cachedFilesQueue.addAll(cachedFiles);
            }
        }
    }

    public boolean isRunning() {
	return isRunning;
    }

    public void setRunning(boolean isRunning) {
	this.isRunning = isRunning;
    }

	/**
	 * A null or already missing file is ignored. If File.delete fails while running, the calling
	 * worker waits 5 seconds (an interrupt just ends the wait early) and re-queues the file, so a
	 * file still held open is retried about every 5 seconds until removed. Once not running, a
	 * failed deletion is dropped.
	 */
	public void delete(File file) throws IOException {
		boolean deleted = false;
		if (file != null && file.exists()) {
			deleted = file.delete();
			if (!deleted && isRunning()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// do nothing
				}
				//This file might have closed shortly
				//so, let it reinserted into queue so that its removal can be tried again.
				cachedFilesQueue.add(file);
			}
		}
	}


    /**
     * Body of the single cleanup thread; it runs until setRunning(false) is observed.
     */
    class CachedFilesDeleter implements Runnable {

	@Override
	public void run() {
	    while (isRunning()) {
		try {
		    // take() blocks until a file is queued; any Throwable is logged so one bad file cannot
		    // end the loop.
		    delete(cachedFilesQueue.take());
		} catch (Throwable t) {
		    JournalLogger.logError(9998, 88, t);
		}
	    }

	    // After stopping, tries each file still queued once; since isRunning is now false,
	    // failures are not re-queued.
	    for (File oneFile : cachedFilesQueue) {
		try {
		    delete(oneFile);
		} catch (IOException e) {
		    //Nothing more can be done here, just log it.
		    JournalLogger.logError(9998, 88, e);
		}
	    }
	}

    }

}
