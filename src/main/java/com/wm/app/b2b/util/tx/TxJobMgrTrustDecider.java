package com.wm.app.b2b.util.tx;

import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;

import iaik.security.ssl.KeyAndCert;

/**
 * The trust decider of the SSL connections a guaranteed-delivery job opens: it presents the key
 * and certificate chain set for the thread that runs the job.
 */
public class TxJobMgrTrustDecider
{
    protected KeyAndCert _credentials;

    /** Fetches the key and chain to present: the one set for the current thread, if any. */
    protected void getKeyAndChain()
    {
        TrustDeciderManager m = TrustManager.getManager();
        Object kac = m == null ? null : m.getKeyAndCert();
        // An object of any other type, or none, leaves the credentials unset.
        if (kac instanceof KeyAndCert)
            _credentials = (KeyAndCert) kac;
    }

    /** The key and chain to present, or null to present none. */
    public KeyAndCert getCredentials()
    {
        // Fetched on first use and then kept. A null result is fetched again on each call; a found
        // one is never refreshed.
        if (_credentials == null)
            getKeyAndChain();
        return _credentials;
    }
}
