package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <code>ServerStartupNotifier</code> allows a caller to be notified when IS server has started up.
 */
public class ServerStartupNotifier {

	private static ConcurrentLinkedQueue<Object[]> subscribers;
	private static Thread notifier;

	/**
	 * Block until the server has started up.  Typically this is used by a
	 * caller who wants to perform additional work once the server has started,
	 * but doesn't want to lock out startup processing in the meantime.
	 */
	public void waitForStartup() {
		if (!Server.isRunning()) {
			Server.waitForStartup();
		}
	}

	/**
	 * Register a service to be run when the server has started up.
	 * @param service	the service to be run, in the form "folder:service"
	 * @param pipeline	the pipeline to be used when running the service
	 */
	public void registerForStartup(String service, IData pipeline) {
		// Once the server is running the registration is dropped and the service is never invoked.
		if (Server.isRunning()) {
			// server is already running, so don't register for notification
			return;
		}

		boolean firstSubscriber = false;
		// The null check and creation are not atomic; registrations are expected to arrive from
		// startup code on one thread.
		if (subscribers == null) {
			firstSubscriber = true;
			subscribers = new ConcurrentLinkedQueue<>();
		}

		// now just queue the service
		subscribers.add(new Object[] { service, pipeline });

		// Start the notifier thread if this is the first thing added to
		// the queue (if the queue is not empty, the notifier should already
		// be running).
		if (firstSubscriber) {
			startNotifier();
		}
	}

	/*
	 * Start a dedicated notification thread for use by all subscribers
	 * via the queue
	 */
	private void startNotifier() {
		if (notifier == null) {
			notifier = new Thread() {
				@Override
				public void run() {
					Server.waitForStartup();
					// The thread ends as soon as the queue is empty; entries added after that
					// point are not run.
					while (!subscribers.isEmpty()) {
						// Each service runs on a pooled thread, so services may run concurrently
						// and in no fixed order.
						ServiceCaller caller = new ServiceCaller(subscribers.poll());
						ThreadManager.runTarget(caller);
					}
				}
			};
			notifier.start();
		}
	}

	/*
	 * Inner class to run a requested service for a single request
	 */
	class ServiceCaller implements Runnable {
		private NSName service;
		private IData pipeline;

		ServiceCaller(Object[] data) {
			service = NSName.create((String) data[0]);
			pipeline = (IData) data[1];
		}

		public void run() {
			// Session to use during invoke
			try {
				Session session = new Session("port-initialization startup service");
				InvokeState.setCurrentSession(session);
				InvokeState.setCurrentUser(getAdminUser());
				// set to false since the Session is transient and has no user, so
				// can't use standard access checking - user is always admin
				InvokeState.getCurrentState().setCheckAccess(false);
				// now actually run the service
				Service.doInvoke(service, pipeline);
			} catch (Exception e) {
				// Failures are logged and do not stop the remaining startup services.
				Server.logError(e);
				JournalLogger.logError(56, 28, service.getFullName(),
						e.getMessage());
			}
		}

		/*
		 * Find an 'administrator' user to use to run the service
		 */
		private User getAdminUser() {
			Group adminGroup = UserManager.getAdminGroup();
			User admin = null;
			if (adminGroup != null) {
				Vector<String> names = adminGroup.membershipNames();
				if (names != null) {
					// firstElement throws if the admin group has no members.
					String name = names.firstElement();
					if (name != null) {
						admin = UserManager.getUser(name);
					}
				}
			}
			if (admin == null) {
				// Thrown when no admin user can be found; run catches it and logs it as a failed
				// invocation.
				throw new IllegalStateException("No Administrator user");
			}
			return admin;
		}
	}
}
