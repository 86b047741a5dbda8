/*
 * Registers itself as TrustManager's manager and creates ServerTrustDecider instances. Key and
 * certificate reads and writes use the current InvokeState when one exists and the inherited
 * storage otherwise.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDeciderManager;
import com.wm.security.TrustManager;

import iaik.security.ssl.KeyAndCert;

public class ServerTrustDeciderManager extends TxJobMgrTrustDeciderManager {

	public static void init() {
		TrustManager.setManager(new ServerTrustDeciderManager());
	}

	public Object createTrustDecider() {
		return new ServerTrustDecider();
	}

	public void setKeyAndCert(Object kac) {
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			// While an InvokeState exists, values of any other type are dropped without effect.
			if (kac == null || kac instanceof KeyAndCert)
				is.setKeyAndChain(kac);
		} else {
			super.setKeyAndCert(kac);
		}
	}

	public Object getKeyAndCert() {
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			return is.getKeyAndChain();
		} else {
			return super.getKeyAndCert();
		}
	}
	
}
