/*
 * Handles the cluster asset during quiesce and resume. Quiescing notes whether the server was
 * clustered, then shuts down cluster management and cache manager configuration, and reports which
 * of the two states it left. Resuming shuts both down again, then initialises cache configuration
 * before cluster management. Only when both report initialised does it rebuild the session cache,
 * server caches, OAuth config store and batch service manager. A failed init or a thrown exception
 * becomes a failed report, worded by whether the server is configured for a cluster.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.ISCacheHelper;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ClusterQuiesceHandler implements QuiesceAssetHandler {

	@Override
	public AssetType interestedAssetType() {
		return AssetType.CLUSTER;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;

		// Read before the shutdown calls below so the report reflects the state the server was in
		// when quiesce began.
		boolean isCurrentlyClustered = ClusterManager.isCurrentlyClustered();
		ClusterManager.shutdown();
		CacheManagerConfig.shutdown();

		// Either way the report is a success; only the message and the journal entry differ
		// between a clustered and a standalone server.
		if (isCurrentlyClustered) {
			JournalLogger.logInfo(200, 145);
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER, bundle.getString("145.200"));
		} else {
			JournalLogger.logInfo(204, 145);
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER, bundle.getString("145.204"));
		}
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;

		// Shutting both down first lets resume start from a stopped state whether or not a quiesce
		// ran before it; init then brings up cache configuration first and clustering second.
		ClusterManager.shutdown();
		CacheManagerConfig.shutdown();
		try {
			CacheManagerConfig.init();
			ClusterManager.init();
			// The dependent caches are rebuilt only when both subsystems initialised; otherwise
			// the failure report distinguishes a server configured for a cluster from one that is
			// not.
			if (CacheManagerConfig.isInitialized() && ClusterManager.isInitialized()) {
				if (ClusterManager.isCurrentlyClustered()) {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER, bundle.getString("145.201"));
					JournalLogger.logInfo(201, 145);
				} else {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER, bundle.getString("145.205"));
					JournalLogger.logInfo(205, 145);
				}
				// Reinitialize the session cache if a SessionManager exists
				SessionManager sessionManager = SessionManager.create();
				if (sessionManager != null) {
					sessionManager.setSessionCache();
				}
				// Reinitialize the ServerCaches
				ServerCache.refreshCacheStore();
				// Reinitialize the OAuth ConfigStore
				ISCacheHelper cacheHelper = new ISCacheHelper();
				ConfigStore.getInstance().init(cacheHelper);
				// Reinitialize the Batch Service Manager
				BatchServiceManager.initBatchServiceManager();
			} else {
				if (ClusterManager.isConfigForCluster()) {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
					report.setStatusFailure(bundle.getString("145.202"));
					JournalLogger.logInfo(202, 145);
				} else {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
					report.setStatusFailure(bundle.getString("145.206"));
					JournalLogger.logInfo(206, 145);
				}
			}
		} catch (Exception e) {
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
			if (ClusterManager.isConfigForCluster()) {
				String msg = bundle.getString("145.203");
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] {e.getMessage()}, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(203, 145, e);
			} else {
				String msg = bundle.getString("145.207");
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] {e.getMessage()}, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(207, 145, e);
			}
		}
		return report;
	}

}
