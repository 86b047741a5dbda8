package com.wm.app.b2b.server;

/**
 * Test for key entitlements updates
 */
class KeyUpdate implements Runnable {

	public void run() {
		// Passing false only refreshes entitlements, with no shutdown.
		Server.checkKey(false);
	}

}
