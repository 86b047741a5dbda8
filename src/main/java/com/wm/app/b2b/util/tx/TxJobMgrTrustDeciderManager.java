package com.wm.app.b2b.util.tx;

import com.wm.security.TrustDeciderManager;

/**
 * Makes the trust deciders of guaranteed-delivery jobs.
 */
public class TxJobMgrTrustDeciderManager extends TrustDeciderManager
{
    public Object createTrustDecider()
    {
        // A new decider per call, so credentials cached by one decider are not shared with others.
        return new TxJobMgrTrustDecider();
    }
}
