/*
 * Runnable that runs the server shutdown sequence for a reason.
 */
package com.wm.app.b2b.server;

class Shutdown implements Runnable {
	
	String	reason;

	Shutdown(String reason) {
		this.reason = reason;
	}

	@Override
	public void run() {
		Server.shutdownSequence(reason);
	}
}
