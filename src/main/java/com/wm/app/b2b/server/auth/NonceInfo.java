package com.wm.app.b2b.server.auth;

import java.io.Serializable;

/**
 * What the server knows of a Digest nonce it issued: when it was made, how often a client may
 * use it and the highest nonce count seen, so that a replayed request is refused.
 */
public class NonceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long _timestamp;
    private final int _maxUse;
    private long _lastNonceCount;

    public NonceInfo(long timestamp, int maxUse) {
        _timestamp = timestamp;
        _maxUse = maxUse;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public int getMaxUse() {
        return _maxUse;
    }

    /**
     * Accepts a request's nonce count when it is higher than any seen before and within the
     * allowed number of uses.
     */
    public synchronized boolean useNonceCount(long nc) {
        // Counts must rise strictly, starting at 1 or more. With maxUse 3, the sequence 1, 3 is
        // accepted, and a repeated 3 or a 4 is refused.
        if (nc <= _lastNonceCount || nc > _maxUse) {
            return false;
        }
        _lastNonceCount = nc;
        return true;
    }
}
