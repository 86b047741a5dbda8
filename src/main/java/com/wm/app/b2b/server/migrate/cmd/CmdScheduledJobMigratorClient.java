/*
 * Supplies, through three overrides of CmdBasicMigratorClient, the message keys for the scheduled
 * job gather prompt and its selected and not-selected confirmations.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdScheduledJobMigratorClient extends CmdBasicMigratorClient {

	@Override
	protected String getSelectedMessage() {
		return "scheduledJobMigratorSelectedConfirm"; //$NON-NLS-1$
	}

	@Override
	protected String getNotSelectedMessage() {
		return "scheduledJobMigratorNotSelectedConfirm"; //$NON-NLS-1$
	}

	@Override
	protected String getGatherDataMessage()
	{
		return "scheduledJobMigratorPromptMigrateScheduledJobs"; //$NON-NLS-1$
	}
}
