/*
 * Passes quiesce and resume of messaging connection aliases to the runtime configuration obtained
 * from DispatchFacade and hands its report back unchanged. The server status given to quiesce is
 * not used, and completion is logged after each call.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

public class MessagingQuiesceHandler implements QuiesceAssetHandler {

	@Override
	public AssetType interestedAssetType() {
		return AssetType.WM_MESSAGING_ALIAS;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		QuiesceAssetHandlerReport report = null;
		RuntimeConfiguration runtimeConfiguration = DispatchFacade.getRuntimeConfiguration();
		// When the dispatcher has no runtime configuration nothing is quiesced and null is
		// returned, while the completion message is still logged.
		if(runtimeConfiguration!=null)
		{
			report = runtimeConfiguration.quiesceConnectionAliases();
		}
		JournalLogger.logInfo(850, 145);
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		QuiesceAssetHandlerReport report = null;
		RuntimeConfiguration runtimeConfiguration = DispatchFacade.getRuntimeConfiguration();
		// As in quiesce, a missing runtime configuration yields a null report.
		if(runtimeConfiguration!=null)
		{
			report = runtimeConfiguration.resumeConnectionAliases();
		}
		JournalLogger.logInfo(851, 145);
		return report;
	}

}
