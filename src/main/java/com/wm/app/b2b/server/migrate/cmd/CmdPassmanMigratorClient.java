/*
 * Supplies, through three overrides of CmdBasicMigratorClient, the message keys for this
 * migrator's gather prompt and its selected and not-selected confirmations.
 */
package com.wm.app.b2b.server.migrate.cmd;

public class CmdPassmanMigratorClient extends CmdBasicMigratorClient {

	@Override
	protected String getSelectedMessage() {
		return "passmanMigratorSelectedConfirm"; //$NON-NLS-1$
	}

	@Override
	protected String getNotSelectedMessage() {
		return "passmanMigratorNotSelectedConfirm"; //$NON-NLS-1$
	}

	@Override
	protected String getGatherDataMessage()
	{
		return "passmanMigratorPromptMigratePassman"; //$NON-NLS-1$
	}
}
