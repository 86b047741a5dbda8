/*
 * Supplies SSL credentials from the current thread's InvokeState, falling back to the inherited
 * lookup when none are found there.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.util.tx.TxJobMgrTrustDecider;

import iaik.security.ssl.KeyAndCert;

public class ServerTrustDecider extends TxJobMgrTrustDecider 
{

	protected void getKeyAndChain()
	{
		InvokeState is = InvokeState.getCurrentState();
		if (is != null)
		{
			_credentials = (KeyAndCert) is.getKeyAndChain();
		}
		if (_credentials == null)
		{
			super.getKeyAndChain();
		}
	}
	
	
}
