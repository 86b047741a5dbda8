package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;

/**
 * A client that asks one yes-or-no question, whether to migrate, and passes the answer to the
 * migrator as "isSelected". Subclasses name the question and the two confirmations.
 */
public class CmdBasicMigratorClient extends CmdAbstractMigratorClient {

	/**
	 * True by default, so a client that asks no question runs its migrator.
	 */
	protected boolean selected = true;

	protected String getGatherDataMessage() {
		return null;
	}

	protected String getSelectedMessage() {
		return null;
	}

	protected String getNotSelectedMessage() {
		return null;
	}

	@Override
	public void gatherData() throws MigrationException {
		String question = getGatherDataMessage();
		if (question == null) {
			return;
		}
		try {
			selected = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(question));
		} catch (IOException e) {
			// End of input on the console becomes a MigrationException.
			throw new MigrationException(e);
		}
	}

	@Override
	public void confirmData() {
		String message = selected ? getSelectedMessage() : getNotSelectedMessage();
		if (message != null) {
			displayMessage(message);
		}
	}

	@Override
	public IData getIData() {
		Values values = new Values();
		// Stored as the text "true" or "false", which setIData reads back.
		values.put("isSelected", String.valueOf(selected));
		return values;
	}

	@Override
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		String value = IDataUtil.getString(cursor, "isSelected");
		cursor.destroy();
		// A missing key keeps the current choice; any value other than "true", in any case,
		// deselects.
		if (value != null) {
			selected = Boolean.parseBoolean(value);
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}
}
