/*
 * Turns GD transaction handling off for quiesce and back on for resume, treating inbound and
 * outbound transactions separately. Quiescing acts only when the server is active: it shuts down
 * the inbound job manager if one exists, sets the watt.tx.disabled system property to true, then
 * shuts down the remote job manager. Resuming reinitialises the inbound job manager, sets that
 * property back to false, and resets the outbound job manager from configured settings. Each
 * report starts with a success message; a failure on one side marks it failed, but the other side
 * is still attempted.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.TXJobMgr;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.tx.TXJobException;

import java.util.ResourceBundle;

public class GDQuiesceHandler implements QuiesceAssetHandler {

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		JournalLogger.logDebugPlus(900, 145);
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(), bundle.getString("145.903"));
		// At START_UP no GD work is done and the report keeps its initial success message.
		if (isStatus == IS_STATUS.ACTIVE) {
			// disable GD for inbound transactions.
			TXJobMgr jobMgr = TXJobMgr.getInstance();
			if (jobMgr != null) {
				jobMgr.shutdown(false);
			} else {
				JournalLogger.logDebugPlus(901, 145);
			}
			// disable GD for outbound transactions.
			System.setProperty("watt.tx.disabled", "true");
			try {
				TXRmtJobMgr.shutdown(true);
			} catch (TXJobException e) {
				report.setStatusFailure("GD for outbound transaction cannot be shutdown. " + e.getMessage());
				Server.logError(e);
				JournalLogger.logError(902, 145, e.getMessage());
			}
		} else if (isStatus == IS_STATUS.START_UP) {
		}
		JournalLogger.logInfo(903, 145);
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(904, 145);
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(), bundle.getString("145.907"));

		// Enable GD for inbound transactions.
		try {
			TXJobMgr.init();
		} catch (TXJobException e) {
			Server.logError(e);
			JournalLogger.logError(905, 145, e.getMessage());
			report.setStatusFailure("GD for inbound transaction can't be initialized. " + e.getMessage());
		}

		// Enable GD for outbound transactions.
		System.setProperty("watt.tx.disabled", "false");
		try {
			// The outbound job directory and log file come from the watt.tx.jobdir and
			// watt.tx.logfile settings, each lookup also given a logs/ path; the writer is opened
			// first so it can be handed to resetJobMgr together with both paths.
			String jobDir = Config.getProperty("logs/jobsout", "watt.tx.jobdir");
			String jobLogFile = Config.getProperty("logs/txout.log", "watt.tx.logfile");
			LogWriter jobLogWriter = LogManager.openLogWriter(jobLogFile);
			TContext.resetJobMgr(jobDir, jobLogFile, jobLogWriter);
		} catch (ServiceException se) {
			Server.logError(se);
			JournalLogger.logError(906, 145, se.getMessage());
			report.setStatusFailure("GD for outbound transaction can't be reset. " + se.getMessage());
		}
		JournalLogger.logInfo(907, 145);
		return report;
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.GD;
	}
}
