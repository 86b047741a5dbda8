package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;

/**
 * Command line client for migration of embedded database.
 *
 */

public class CmdEmbeddedMigratorClient extends CmdAbstractMigratorClient {

    /**
     * Whether the embedded database is to be migrated
     */
    private boolean migrateEmbeddedDb = true;

    /**
     * verify user input
     */
    @Override
    public void confirmData() {

        // True by default, so a client that never ran gatherData or setIData reports the database
        // as selected.
        if (this.migrateEmbeddedDb) {
            displayMessage("embMigrationConfirmDatabaseSelected");
        } else {
            displayMessage("embMigrationConfirmDatabaseNotSelected");
        }
    }

    /**
     * migrate the embedded database only if it exists in the source installation
     */
    @Override
    public void gatherData() throws MigrationException {
        InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
        String srcDir = data.getSrcDir();
        File srcEmbeddedDir = DirectoryProvider.getDBEmbeddedDir(new File(srcDir));
        // The choice is made from whether the source directory exists, not asked of the user.
        if (srcEmbeddedDir.exists()) {
            this.migrateEmbeddedDb = true;
        } else {
            this.migrateEmbeddedDb = false;
        }
    }

    /**
     * updates iData
     */
    @Override
    public IData getIData() {

        Values values = new Values();
        // Stored as a string; setIData parses it with Boolean.parseBoolean, which gives false for
        // anything other than "true" in any case.
        values.put("migrateEmbeddedDb", String.valueOf(this.migrateEmbeddedDb));

        return values;
    }

    /**
     * restores iData
     */
    @Override
    public void setIData(IData data) {

        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            // A null value under any key throws here.
            String value = cursor.getValue().toString();
            if (key.equals("migrateEmbeddedDb")) {
                this.migrateEmbeddedDb = Boolean.parseBoolean(value);
            }
        }
        cursor.destroy();
    }

    /**
     * determines if the component is to be selected
     */
    @Override
    public boolean isSelected() {
        return this.migrateEmbeddedDb;
    }
}
