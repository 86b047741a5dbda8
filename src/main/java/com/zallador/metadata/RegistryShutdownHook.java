/*
 * A JVM shutdown thread that closes its provider's connection, logging a JAXR failure instead of
 * letting it escape.
 */
package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.persistence.impl.StandaloneRegistryProvider;
import com.wm.app.b2b.server.AuditLogManager;

import javax.xml.registry.JAXRException;

class RegistryShutdownHook extends Thread {
	StandaloneRegistryProvider provider;
	
	RegistryShutdownHook(StandaloneRegistryProvider provider) {
		this.provider = provider;
	}
	
	public void run() {
		try {
			// A null provider leaves nothing to close.
			if (provider != null) {
				System.out.println("RegistryShutdownHook closing connection");
				provider.getConnection().close();
			}
		} catch (JAXRException e) {
			AuditLogManager.errorLog(e);
		}
	}
	
}
