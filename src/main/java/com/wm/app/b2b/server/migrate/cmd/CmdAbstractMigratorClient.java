package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

/**
 * Command-line client of one migrator: asks the user what to migrate (gatherData), shows the
 * choices back (confirmData) and hands them to the migrator as IData (getIData); setIData
 * restores answers saved by an earlier run, for silent migrations.
 */
public abstract class CmdAbstractMigratorClient {

	public abstract void gatherData() throws MigrationException;

	public abstract void confirmData();

	public abstract IData getIData();

	public abstract void setIData(IData data);

	/**
	 * Whether the migrator is to run.
	 */
	public abstract boolean isSelected();

	/**
	 * Shows a message, given as a key or as text, on the console.
	 */
	protected void displayMessage(String key, Object... args) {
		// Console only, not the migration log, unlike MigrationUtil.recordMessage.
		MigrationUtil.promptMessage(MigrationUtil.formatMessage(key, args));
	}
}
