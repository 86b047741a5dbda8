/*
 * Collects which custom jar files to migrate from the source installation: the instance-level
 * custom jar directory, plus a common one under the server root when the source uses a
 * multi-instance layout. gatherData asks for an all, none or individual choice and records it with
 * the chosen relative paths. confirmData echoes that choice back. getIData and setIData carry the
 * choice under "migrationChoice" and the paths under "files". Both fields stay null until
 * gatherData or setIData fills them, so those must run before confirmData or getIData.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmdCustomJarMigratorClient extends CmdBasicMigratorClient {

    private List<String> fileList;
    private String migrationChoice;
    public static final String MIGRATION_CHOICE = "migrationChoice";

    /**
     * Prompt the user for required inputs for migrating custom jar
     */
    @Override
    public void gatherData() throws MigrationException {

        try {
            InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();

            String srcDirName = installationData.getSrcDir();
            File srcDir = new File(srcDirName);
            File customJarDir = DirectoryProvider.getCustomJarDir(srcDir);
            File isRootDir = DirectoryProvider.getISRootDir(srcDir);
            File commonCustomJarDir = DirectoryProvider.getCustomJarDir(isRootDir);
            boolean customJarExists;
            boolean commonCustomJarExists;


            // list() returns null when the path is not a readable directory, so both checks are
            // needed; an empty directory counts as nothing to migrate.
            customJarExists = customJarDir.exists() && customJarDir.list() != null && customJarDir.list().length != 0;
            // The common directory is considered only in a multi-instance layout, even if it
            // exists on disk.
            commonCustomJarExists = DirectoryProvider.isMultiInstanceLayout(srcDir) && commonCustomJarDir.exists()
                    && commonCustomJarDir.list() != null && commonCustomJarDir.list().length != 0;

            // When neither directory has entries, both fields keep their earlier values, which are
            // null on a fresh client, so confirmData prints nothing and getIData omits "files".
            if (customJarExists || commonCustomJarExists) {
                this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdCustomJarMigratorMigratePrompt"));
                // A new list on each call means rerunning gatherData discards earlier selections.
                this.fileList = new ArrayList<String>();

                //gather details while migrating individual custom jars
                if (MigrationUtil.isIndividual(this.migrationChoice)) {
                    //migrate instance level custom jar
                    if (customJarExists) {
                        // list() returns every entry name, subdirectories included, and each one
                        // gets its own yes/no prompt.
                        for (String fileName : customJarDir.list()) {
                            boolean isMigrate = MigrationUtil.promptForYesOrNo(MigrationUtil
                                    .formatMessage("cmdCustomJarMigratorMigrateFilePrompt",
                                            MigrationUtil.formatMessage(fileName)));
                            if (isMigrate) {
                                File file = new File(customJarDir, fileName);
                                // Add relative path
                                String relativeFileName = MigrationUtil.getRelativeFileName(srcDir, file);
                                this.fileList.add(relativeFileName);
                            }
                        }
                    }

                    //migrate common custom jar
                    if (commonCustomJarExists) {
                        for (String fileName : commonCustomJarDir.list()) {
                            boolean isMigrate = MigrationUtil.promptForYesOrNo(MigrationUtil
                                    .formatMessage("cmdCommonCustomJarMigratorMigrateFilePrompt",
                                            MigrationUtil.formatMessage(fileName)));
                            if (isMigrate) {
                                File file = new File(commonCustomJarDir, fileName);
                                // Add relative path
                                String relativeFileName = "../../" + MigrationUtil.getRelativeFileName(isRootDir, file);
                                this.fileList.add(relativeFileName);
                            }
                        }
                    }

                    //gather details while migrating all custom jars
                } else if (MigrationUtil.isAll(this.migrationChoice)) {
                    if (customJarExists) {
                        // In "all" mode the directory itself is recorded instead of each file
                        // inside it.
                        this.fileList.add(MigrationUtil.getRelativeFileName(srcDir, customJarDir));
                    }
                    if (commonCustomJarExists) {
                        this.fileList.add("../../" + MigrationUtil.getRelativeFileName(isRootDir, commonCustomJarDir));
                    }
                }

            } //else nothing to migrate
        } catch (IOException ex) {
            throw new MigrationException(ex);
        }
    }

    /**
     * Displays custom jar migration information
     */
    @Override
    public void confirmData() {

        // An empty choice means gatherData found nothing to migrate, or setIData received no
        // choice.
        if (Strings.isEmpty(this.migrationChoice)) {
            return; // do nothing
        }

        if (MigrationUtil.isAll(this.migrationChoice)) {
            displayMessage("customJarAllSelectedConfirm");
        } else if (MigrationUtil.isNone(this.migrationChoice)) {
            displayMessage("customJarNoneSelectedConfirm");
        } else {
            if (this.fileList == null || this.fileList.isEmpty()) {
                displayMessage("customJarIndividualSelectedConfirm");
            } else {
                displayMessage("customJarIndividualSelectedConfirm");
                // Each stored relative path is printed on its own line after the heading.
                for (String fileName : this.fileList) {
                    displayMessage(fileName);
                }
            }
        }
    }

    /**
     * Added choice and files to custom jar migrate
     */

    @Override
    public IData getIData() {

        final IData data = IDataFactory.create();
        final IDataMap dataMap = new IDataMap(data);

        // Add user choice on migration of custom jar
        dataMap.put(MIGRATION_CHOICE, this.migrationChoice);

        if (this.fileList != null) {
            // Stored as a String[] because setIData reads it back with getAsStringArray.
            dataMap.put("files", this.fileList.toArray(new String[fileList.size()]));
        }

        return data;
    }

    @Override
    public void setIData(IData data) {
        // A missing or empty "files" value leaves fileList unchanged; otherwise it becomes a
        // fixed-size list backed by the array.
        final IDataMap dataMap = new IDataMap(data);
        this.migrationChoice = dataMap.getAsString(MIGRATION_CHOICE);
        final String[] files = dataMap.getAsStringArray("files");
        if (files != null && files.length > 0) {
            this.fileList = Arrays.asList(files);
        }
    }
}
