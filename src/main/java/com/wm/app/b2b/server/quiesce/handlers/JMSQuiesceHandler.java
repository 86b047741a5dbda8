/*
 * Passes quiesce and resume of JMS connection aliases to the JMS subsystem's runtime configuration
 * and returns its report unchanged, logging completion after each call. The server status given to
 * quiesce is not used, so start-up and active quiesce behave the same.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

public class JMSQuiesceHandler implements QuiesceAssetHandler {

	@Override
	public AssetType interestedAssetType() {
		return AssetType.JMS_CONNECTION_ALIAS;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		QuiesceAssetHandlerReport report = null;
		RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
		// The report comes entirely from the runtime configuration; this handler catches nothing,
		// so an exception goes to the caller and the completion log is skipped.
		report = runtimeConfiguration.quiesceConnectionAliases();
		JournalLogger.logInfo(800, 145);
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		QuiesceAssetHandlerReport report = null;
		RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
		// Same delegation for resume, with no status argument and no added failure handling.
		report = runtimeConfiguration.resumeConnectionAliases();
		JournalLogger.logInfo(801, 145);
		return report;
	}

}
