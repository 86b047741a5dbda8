/*
 * Disconnects a Registry that the timed map has removed, logging any failure instead of throwing
 * it.
 */
package com.zallador.metadata;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.util.TimedCallback;

class RegistryCloser implements TimedCallback<String, Registry> {

	private Registry reg;
	
	public void setRemovedItem(String key, Registry val) {
		reg = val;
	}

	/**
	 * Needs setRemovedItem to have been called first, so reg is set.
	 */
	public void run() {
		try {
			reg.disconnect();
		} catch (RegistryException e) {
			AuditLogManager.errorLog(e);
		}
	}

}
