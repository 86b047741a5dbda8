package com.zallador.metadata.publisher.centrasite;

import com.zallador.metadata.publisher.api.METException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the registry publisher library's connection to the metadata registry. No
 * registry server is reached: connecting checks the connection settings ("centrasite.hostname",
 * "centrasite.username", "centrasite.password") and opens an in-process session; the in-process
 * store is set up while a session is open.
 */
public class CentrasitePublisher {

	private final Map<String, String> params;
	private boolean connected;

	public CentrasitePublisher(Map<String, String> params) {
		this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
	}

	/** Throws METException when the registry URL or the user is not set. */
	public synchronized void connectToBackend() throws METException {
		String url = params.get("centrasite.hostname");
		String user = params.get("centrasite.username");
		if (url == null || url.trim().length() == 0) {
			throw new METException("registry URL is not set");
		}
		if (user == null || user.trim().length() == 0) {
			throw new METException("registry user is not set");
		}
		connected = true;
	}

	/** Throws METException when there is no open session. */
	public synchronized boolean isStoreSetUp() throws METException {
		if (!connected) {
			throw new METException("not connected to the registry");
		}
		return true;
	}

	public synchronized void disconnectFromBackend() {
		connected = false;
	}
}
