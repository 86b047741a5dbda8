package com.wm.app.b2b.server;

/**
 * Test for key exceptions with shutdown on expiration
 */
class KeyShutdown implements Runnable {

	public void run() {
		// Passing true shuts the server down when the key has expired.
		Server.checkKey(true);
	}

}
