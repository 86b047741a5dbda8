/*
 * Stops the server's listening ports for quiesce mode and starts them again on resume. When the
 * server is ACTIVE, quiesceAssets stops each enabled listener except the quiesce port and
 * listeners whose listenerType is "Diagnostic". resumeAssets rereads each listener's saved
 * configuration and restarts those marked enabled that are not listening. It then reloads one
 * named package if that package is present and enabled. Per-listener failures go into the returned
 * report as failed PORT assets and are logged, never thrown.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Manager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * 
 * <code>PortQuiesceHandler</code>is to disable the listening port except the quiesce port
 * @see QuiesceAssetHandler
 */

public class PortQuiesceHandler implements QuiesceAssetHandler {

	
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler#quiesceAssets(com.wm.app.b2b.server.quiesce.framework.IS_STATUS)
	 */
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS serverStatus) {
		JournalLogger.logDebugPlus(612, 145);

		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport portReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), resourceBundle
						.getString("145.613"));
		QuiesceModeManager manager = QuiesceModeManager.getInstance();

		// Listener keys are compared with this value ignoring case, so the listener used to reach
		// the server in quiesce mode stays open.
		String quiescePort = manager.getQuiescePort();
		
		JournalLogger.logDebugPlus(605, 145, quiescePort);

		// stop listeners
		if (serverStatus == IS_STATUS.ACTIVE) {
			JournalLogger.logDebugPlus(606, 145);

			ServerListenerIf[] srvr = ListenerAdmin.listListeners();

			if (srvr != null) {
				for (ServerListenerIf listener : srvr) {
					Values prop = listener.getProperties();
					String lsrType = prop
							.getString("listenerType");
					// Listeners that are already disabled are skipped, so this pass never touches
					// them.
					if (listener.isEnabled()
							&& (!listener.getKey().equalsIgnoreCase(quiescePort))
							&& (!"Diagnostic"
									.equals(lsrType))) {

						// A failure on one listener is recorded and logged, and the loop goes on
						// to the next one.
						try {
							stopListener(listener);// stop listener

						} catch (ServerListenerException sle) {
							portReport.addFailedAsset(new Asset(listener
									.getKey(), AssetType.PORT));
							Server.logError(sle);
							JournalLogger.logError(604, 145,
									listener.getKey(), sle.getMessage());
						}

					}
				}

			} else {
				// With no listener array, only the report status changes and no listener is
				// touched.
				portReport.setStatusFailure("No listener found");
			}

		} else if (serverStatus == IS_STATUS.START_UP) {
		}

		JournalLogger.logInfo(613, 145);
		return portReport;
	}

	/**
	 * Sets the enabled flag before starting, the reverse of stopListener's order. The result is
	 * always true, and errors come only as ServerListenerException.
	 */
	private boolean startListener(ServerListenerIf listener)
			throws ServerListenerException {

		JournalLogger.logDebugPlus(601, 145, listener.getKey());
		// then start it up.
		listener.setEnabled(true);
		listener.startListening();
		return true;

	}

	/**
	 * Stops listening first and only then clears the enabled flag.
	 */
	private boolean stopListener(ServerListenerIf listener)
			throws ServerListenerException {

		JournalLogger.logDebugPlus(602, 145, listener.getKey());

		listener.stopListening();
		listener.setEnabled(false);
		return true;

	}

	public QuiesceAssetHandlerReport resumeAssets() {
		Values listenersSvcArgs = new Values();
		ResourceBundle resourceBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport portReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), resourceBundle
						.getString("145.616"));

		JournalLogger.logDebugPlus(607, 145);

		ServerListenerIf[] srvr = ListenerAdmin.listListeners();

		if (srvr != null) {
			for (ServerListenerIf listener : srvr) {

				// The listener file of the listener's package is loaded again for every listener,
				// even when several listeners share a package.
				String listenerPackage = listener.getPackage();

				ListenerManager listenerManager = ListenerAdmin
						.getListenerManager(listenerPackage);

				try {
					listenersSvcArgs = Manager.loadListenersFile(
							listenerManager.getConfigLocation(), false);
				} catch (IOException ioe) {
					portReport.addFailedAsset(new Asset(listener.getKey(),
							AssetType.PORT));
					Server.logError(ioe);
					JournalLogger.logError(611, 145,
							listenerPackage, ioe.getMessage());
					// An unreadable file marks only this listener as failed, and the rest are
					// still resumed.
					continue;// moving on to next listener, not throwing
								// exception at this level
				}

				// The parsed file keeps its per-listener property sets as the elements of its
				// "listeners" entry.
				Values listenersFromFile = (Values) listenersSvcArgs
						.get("listeners");

				Enumeration enumLsnrs = listenersFromFile.elements();

				while (enumLsnrs.hasMoreElements()) {
					Values props = (Values) enumLsnrs.nextElement();

					String key = props.getString("key");

					// Example: the quiesce port was never stopped and is still listening, so it is
					// skipped even though its saved "enabled" is true.
					if (listener.getKey().equalsIgnoreCase(key)
							&& props
									.getBoolean("enabled")
							&& !listener.isListening()) {

						JournalLogger.logDebugPlus(1,
								608,
								145, key,
								props.getString("pkg"));
						try {
							startListener(listener);// start the listening port
						} catch (ServerListenerException sle) {
							portReport.addFailedAsset(new Asset(listener
									.getKey(), AssetType.PORT));
							Server.logError(sle);
							JournalLogger.logError(603, 145,
									listener.getKey(), sle.getMessage());
						}
					}
				}

			}

		} else {
			portReport.setStatusFailure("No listener found");
		}

		try {
			com.wm.app.b2b.server.Package curpackage;
			// Packages are walked in load order, and only the package named in the check is
			// reloaded. An exception from this step is caught and ignored, so the report is still
			// returned.
			String[] pkgs = PackageManager.getLoadOrder();
			for (int i = 0; i < pkgs.length; i++) {
				curpackage = PackageManager.getPackage(pkgs[i]);
				if ((curpackage != null)
						&& ((curpackage.getName().equals("WmMediator")))
						&& (curpackage.isEnabled())) {
					PackageManager.loadPackage(curpackage.getName(), true, true);
				}
			}
		} catch (Exception e) {

		}

		JournalLogger.logInfo(614, 145);
		return portReport;

	}

	/**
	 * Tells the framework which asset type this handler covers, and tags both of its reports.
	 */
	public AssetType interestedAssetType() {
		
		return AssetType.PORT;
	}
}
