/*
 * Disables or reloads server packages for quiesce and resume. Quiescing depends on server status:
 * at start-up it loads WmRoot and WmPublic, then loads each other package with its manifest marked
 * disabled; otherwise it walks the load order and disables each package's enabled predecessors in
 * reverse order. Resuming reloads every registered package except WmRoot and WmPublic in load
 * order. A failure on one package is added to the report as a failed asset, while an exception
 * ends the pass and marks the whole report failed.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.util.ResourceBundle;
import java.util.Vector;

public class PackageQuiesceHandler implements QuiesceAssetHandler {
	/**
	 * The disable and reload loops match these names against package names and skip them.
	 */
	private static final String PACKAGE_WMROOT = "WmRoot";
	private static final String PACKAGE_WMPUBLIC = "WmPublic";

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(507, 145);
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(),
				bundle.getString("145.512"));
		String packagename = null;
		boolean result = true;
		try {
			// A name from the load order whose getPackage result is null is skipped, so only
			// packages currently registered are reloaded.
			String[] packages = PackageManager.getLoadOrder();
			for (int i = 0; i < packages.length; i++) {
				com.wm.app.b2b.server.Package curpackage = PackageManager.getPackage(packages[i]);
				if ((curpackage != null) && !curpackage.getName().equals(PACKAGE_WMROOT)
						&& !curpackage.getName().equals(PACKAGE_WMPUBLIC)) {
					packagename = packages[i];
					// A false result only records this package as failed; the loop goes on with
					// the next package.
					result = PackageManager.loadPackage(packagename, true, true);
					if (!result) {
						report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
						JournalLogger.logError(511, 145, new Object[] {packagename});
					} else {
						JournalLogger.logDebugPlus(502, 145, new Object[] {packagename});
					}
				}
			}
		} catch (Exception e) {
			report.setStatusFailure(e.getMessage());
			Server.logError(e);
			JournalLogger.logError(509, 145, e.getMessage());
		}
		JournalLogger.logDebugPlus(508, 145);
		return report;
	}

	private QuiesceAssetHandlerReport quiesceFromActive() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(),
				bundle.getString("145.501"));
		try {
			String[] packages = PackageManager.getLoadOrder();
			Vector<String> allpreds = null;
			String packagename = null;
			int revindex = 0;
			boolean result = true;
			for (int i = 0; i < packages.length; i++) {
				packagename = packages[i];
				com.wm.app.b2b.server.Package curpackage = PackageManager.getPackage(packagename);
				// disable only enabled packages; ignore the ones which are
				// already disabled
				if ((curpackage != null) && !curpackage.getName().equals(PACKAGE_WMROOT)
						&& !curpackage.getName().equals(PACKAGE_WMPUBLIC)) {
					packagename = packages[i];
					allpreds = new Vector<String>();
					// allpreds is filled by getAllPredecessors and walked from its last entry to
					// its first. Example: a list of [A, B, C] is disabled as C, then B, then A.
					PackageManager.getAllPredecessors(packagename, allpreds);
					for (revindex = allpreds.size() - 1; revindex > -1; revindex--) {
						packagename = allpreds.get(revindex);
						com.wm.app.b2b.server.Package pkg = null;
						if (PackageManager.isEnabled(packagename)) {
							pkg = PackageManager.getPackage(packagename);
							// The state is flagged disabled before disablePackage runs, so it
							// stays flagged even if that call returns false or throws.
							pkg.getState().setEnabled(false);
							try {
								result = PackageManager.disablePackage(packagename, false, true);
							} catch (Throwable t) {
								report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
								JournalLogger.logDebugPlus(513, 145, new Object[] {packagename,
										t.getMessage()});
							}
							if (result) {
								JournalLogger.logDebugPlus(505, 145, new Object[] {packagename,
										"logically"});
							} else {
								report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
								JournalLogger.logDebugPlus(510, 145, new Object[] {packagename});
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception ends the whole pass; packages already disabled stay disabled.
			report.setStatusFailure(e.getMessage());
			JournalLogger.logError(504, 145, e.getMessage());
		}
		return report;
	}

	private QuiesceAssetHandlerReport quiesceFromStartUp() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(),
				bundle.getString("145.501"));
		try {
			// Work happens only when WmRoot is not yet registered, and WmPublic is then loaded
			// only when it is not registered either; otherwise the report keeps its initial
			// message.
			com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(PACKAGE_WMROOT);
			boolean refresh = true;
			// Passed as the third loadPackage argument, so WmRoot and WmPublic are loaded without
			// their predecessors.
			boolean loadPreds = false;
			boolean result = true;
			if (pkg == null) {
				result = PackageManager.loadPackage(PACKAGE_WMROOT, refresh, loadPreds);
				if (!result) {
					report.setStatusFailure("Package not loaded : " + PACKAGE_WMROOT);
					JournalLogger.logError(506, 145, PACKAGE_WMROOT);
				} else {
					pkg = PackageManager.getPackage(PACKAGE_WMPUBLIC);
					if (pkg == null) {
						result = PackageManager.loadPackage(PACKAGE_WMPUBLIC, refresh, loadPreds);
						if (!result) {
							report.setStatusFailure("Package not loaded : " + PACKAGE_WMPUBLIC);
							JournalLogger.logError(506, 145, PACKAGE_WMPUBLIC);
						} else {
							// Each package other than WmRoot and WmPublic has its manifest marked
							// disabled before it loads; the log then reports the manifest's
							// enabled state after loading.
							String[] pkgLoadOrder = PackageManager.getLoadOrder();
							String packagename = null;
							if ((pkgLoadOrder != null) && (pkgLoadOrder.length > 0)) {
								for (int index = 0; index < pkgLoadOrder.length; index++) {
									packagename = pkgLoadOrder[index];
									if (!(packagename.equals(PACKAGE_WMROOT) || packagename.equals(PACKAGE_WMPUBLIC))) {
										Manifest manifest = PackageManager.getManifest(packagename, true);
										manifest.setEnabled(false);
										// Both flags are false, meaning no refresh and no
										// predecessor loading, going by the argument names used
										// for the core packages above.
										result = PackageManager.loadPackage(packagename, false, false);
										if (result) {
											JournalLogger.logDebugPlus(502, 145,
													new Object[] {packagename, manifest.isEnabled() ? "enabled" : "disabled"});
										} else {
											report.addFailedAsset(new Asset(packagename, AssetType.PACKAGE));
											JournalLogger.logDebugPlus(506, 145, new Object[] {packagename});
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			report.setStatusFailure(e.getMessage());
			JournalLogger.logError(504, 145, e.getMessage());
		}
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		QuiesceAssetHandlerReport report = null;
		// START_UP takes the load-with-disabled-manifests path; any other status disables enabled
		// packages.
		if (isStatus.equals(IS_STATUS.START_UP)) {
			JournalLogger.logDebugPlus(500, 145);
			try {
				// Both helpers catch their own exceptions and return a report, and the completion
				// message is logged whether or not that report marks a failure.
				report = quiesceFromStartUp();
				JournalLogger.logInfo(501, 145);
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(504, 145, e.getMessage());
			}
		} else {
			JournalLogger.logDebugPlus(503, 145);
			try {
				report = quiesceFromActive();
				JournalLogger.logInfo(501, 145);
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(504, 145, e.getMessage());
			}
		}

		return report;
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.PACKAGE;
	}

}
