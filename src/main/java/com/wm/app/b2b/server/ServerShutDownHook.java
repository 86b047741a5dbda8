package com.wm.app.b2b.server;

/**
 * Hook to make sure server is shutdown if JVM is terminated.
 * This helps in the case we come to killing the jvm, rather than calling
 * shutdown on the server.
 */
class ServerShutDownHook extends Thread {
  @Override
	public void run() {
		// Skipped when the server was already shut down normally, so the sequence doesn't run
		// twice.
		if (Server.gRunning) {
			Server.shutdownSequence("JVM Shutdown Hook.");
		}
	}
}
