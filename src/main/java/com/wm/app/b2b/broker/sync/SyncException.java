/*
 * Checked exception for sync failures, built from a bundle key or a wrapped cause.
 */
package com.wm.app.b2b.broker.sync;

import com.wm.util.BasisException;

public class SyncException extends BasisException {

    public SyncException(String id, String bundle) {
        super(id, bundle);
    }

    public SyncException(Throwable throwable) {
        super(throwable);
    }

}
