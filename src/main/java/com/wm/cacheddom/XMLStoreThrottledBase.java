package com.wm.cacheddom;

/**
 * The memory accounting of an XML store. Documents being parsed take local (heap) bytes from a
 * budget shared by the whole server, given either as a number of bytes or as a share of the
 * maximum heap; one document may take at most its own limit, likewise given. While heap usage is
 * throttled, a parser that would go over the shared budget waits until other documents give
 * bytes back. The settings take effect only before initialize().
 */
public abstract class XMLStoreThrottledBase implements XMLStore {

    protected boolean initialized = false;

    private int _defaultPartitionBytes = 10000;
    /**
     * Defaults: all documents together may hold 40% of the maximum heap, one document 20%; a byte
     * setting above 0 takes precedence over the share.
     */
    private int _systemSharePct = 40;
    private long _maxSystemLocalBytes = -1;
    private int _documentSharePct = 20;
    private long _maxDocumentBytes = -1;

    private boolean _throttle = false;
    private long _systemLimit;
    private long _documentLimit;
    private long _inUse = 0;
    private int _peakSystemKBytes = 0;
    private int _peakDocumentKBytes = 0;

    public synchronized boolean isInit() {
        return this.initialized;
    }

    /** Fixes the limits from the settings. */
    public synchronized boolean initialize() {
        long heap = Runtime.getRuntime().maxMemory();
        // Divides before multiplying so the product cannot overflow when maxMemory reports no
        // limit (Long.MAX_VALUE). E.g. a heap of 1073741824 bytes gives 10737418 * 40 = 429496720
        // bytes.
        this._systemLimit = this._maxSystemLocalBytes > 0 ? this._maxSystemLocalBytes : heap / 100 * this._systemSharePct;
        this._documentLimit = this._maxDocumentBytes > 0 ? this._maxDocumentBytes : heap / 100 * this._documentSharePct;
        // One document may never be allowed more than all documents together.
        if (this._documentLimit > this._systemLimit)
            this._documentLimit = this._systemLimit;
        this.initialized = true;
        return true;
    }

    /**
     * Stops the accounting. With wait, first waits (at most a minute) for the documents still
     * being parsed to give their bytes back.
     */
    public synchronized void shutdown(boolean wait) {
        if (wait) {
            long end = System.currentTimeMillis() + 60000L;
            while (this._inUse > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                try {
                    // Wakes early on every release; the loop then re-checks both the count and the
                    // time left.
                    wait(left);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        this.initialized = false;
        // Wakes waiting parsers; with initialized false they stop waiting and take their bytes at
        // once.
        notifyAll();
    }

    public synchronized void setThrottleHeapUsage(boolean throttle) {
        this._throttle = throttle;
        // Turning throttling off lets every waiting parser through.
        notifyAll();
    }

    public synchronized void setDefaultPartitionBytes(int bytes) {
        // Ignored after initialize and for values of 0 or less.
        if (!this.initialized && bytes > 0)
            this._defaultPartitionBytes = bytes;
    }

    public synchronized int getDefaultPartitionBytes() {
        return this._defaultPartitionBytes;
    }

    public synchronized void setSystemSharePct(int pct) {
        if (!this.initialized && pct > 0 && pct <= 100) {
            this._systemSharePct = pct;
            // A later share setting clears an earlier byte setting.
            this._maxSystemLocalBytes = -1;
        }
    }

    public synchronized void setMaxSystemLocalBytes(long bytes) {
        // 0 or less falls back to the share.
        if (!this.initialized)
            this._maxSystemLocalBytes = bytes;
    }

    public synchronized void setDocumentSharePct(int pct) {
        if (!this.initialized && pct > 0 && pct <= 100) {
            this._documentSharePct = pct;
            this._maxDocumentBytes = -1;
        }
    }

    public synchronized void setMaxDocumentBytes(long bytes) {
        if (!this.initialized)
            this._maxDocumentBytes = bytes;
    }

    /** The most local bytes one document may take; 0 or less when there is no limit. */
    public synchronized long getMaxDocumentLocalBytes() {
        // -1 before initialize and after shutdown, which CachedDocumentCoderImpl reads as no
        // limit.
        return this.initialized ? this._documentLimit : -1;
    }

    /**
     * Takes bytes from the shared budget, waiting while throttling is on and the budget is
     * used up. A request larger than the whole budget waits until no other document holds any.
     */
    public synchronized void acquireLocalBytes(long bytes) throws InterruptedException {
        // The _inUse > 0 test lets a request larger than the whole budget through once nothing
        // else is held; without it that request would wait forever.
        while (this.initialized && this._throttle && this._inUse > 0 && this._inUse + bytes > this._systemLimit)
            wait();
        this._inUse += bytes;
        // Peaks are in whole KiB, rounded down: a request of 1500 bytes counts as 1.
        this._peakSystemKBytes = (int) Math.max(this._peakSystemKBytes, this._inUse / 1024);
        this._peakDocumentKBytes = (int) Math.max(this._peakDocumentKBytes, bytes / 1024);
    }

    /** The most local kilobytes all documents together have held at once. */
    public synchronized int getPeakSystemLocalKBytes() {
        return this._peakSystemKBytes;
    }

    public synchronized void setPeakSystemLocalKBytes(int kbytes) {
        this._peakSystemKBytes = kbytes;
    }

    /** The most local kilobytes one document has taken. */
    public synchronized int getPeakDocumentLocalKBytes() {
        return this._peakDocumentKBytes;
    }

    public synchronized void setPeakDocumentLocalKBytes(int kbytes) {
        this._peakDocumentKBytes = kbytes;
    }

    /** Gives bytes back to the shared budget. */
    public synchronized void releaseLocalBytes(long bytes) {
        this._inUse -= bytes;
        // Clamped so a release larger than the bytes taken cannot leave a negative count that
        // would let later requests past the budget.
        if (this._inUse < 0)
            this._inUse = 0;
        // Every waiter re-checks whether its request fits now.
        notifyAll();
    }
}
