package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Command line client for configuration migration.
 *
 */
public class CmdConfigMigratorClient extends CmdAbstractMigratorClient {

    /**
     * IData Key for the property values
     */
    public static final String KEY_MIGR_CFG_VALS = "migrateCfgPropVals";

    /**
     * Prompt user for all configs or individual configs
     */
    private String migrationChoice = "All";

    /**
     * Prompt user for property settings
     */
    private String propertyChoice = "New";

    /**
     * Property values
     */
    private Values propertyValues = null;

    /**
     * store the configuration files to be migrated
     */
    private List<String> configFiles;

    /**
     * Prompt user for deciding the old or new default values for property settings
     */
    Set<PropertySettings> propertySet = new HashSet<PropertySettings>();

    /**
     * constructor; initialize property settings list
     */
    public CmdConfigMigratorClient() {

        // listRequestVars
        PropertySettings listRequestVars = new PropertySettings("watt.server.http.listRequestVars");
        // Each entry lists the allowed values, the value assumed for older installs and the value
        // assumed for new ones; both defaults come from the allowed list.
        listRequestVars.setValues(new String[]{"always", "asNeeded", "error", "never"}).setOldDefault("always").setNewDefault("asNeeded");
        this.propertySet.add(listRequestVars);

        // threadKill.timeout.enabled
        PropertySettings timeoutEnabled = new PropertySettings("watt.server.threadKill.timeout.enabled");
        timeoutEnabled.setValues(new String[]{"true", "false"}).setOldDefault("false").setNewDefault("true");
        this.propertySet.add(timeoutEnabled);

        // useAcceptHeader
        PropertySettings useAcceptHeader = new PropertySettings("watt.server.http.useAcceptHeader");
        useAcceptHeader.setValues(new String[]{"true", "false"}).setOldDefault("false").setNewDefault("true");
        this.propertySet.add(useAcceptHeader);

        // Properties are held in a HashSet, so the order in which they are offered during "Choose"
        // is not this declaration order.
        PropertySettings keepDuplicates = new PropertySettings("watt.server.xml.xmlNodeToDocument.keepDuplicates");
        keepDuplicates.setValues(new String[]{"true", "false"}).setOldDefault("false").setNewDefault("true");
        this.propertySet.add(keepDuplicates);

        PropertySettings errorOnStartup = new PropertySettings("watt.server.cluster.action.errorOnStartup");
        errorOnStartup.setValues(new String[]{"shutdown", "standalone", "quiesce"}).setOldDefault("shutdown").setNewDefault("standalone");
        this.propertySet.add(errorOnStartup);

        PropertySettings http401ThrowEx = new PropertySettings("watt.net.http401.throwException");
        http401ThrowEx.setValues(new String[]{"true", "false"}).setOldDefault("true").setNewDefault("false");
        this.propertySet.add(http401ThrowEx);

        PropertySettings http500ThrowEx = new PropertySettings("watt.net.http500.throwException");
        http500ThrowEx.setValues(new String[]{"true", "false"}).setOldDefault("true").setNewDefault("false");
        this.propertySet.add(http500ThrowEx);

        PropertySettings clientJSSE = new PropertySettings("watt.net.ssl.client.useJSSE");
        clientJSSE.setValues(new String[]{"true", "false"}).setOldDefault("false").setNewDefault("true");
        this.propertySet.add(clientJSSE);
    }

    /**
     * verify user input
     */
    @Override
    public void confirmData() {


        // The "Individual" branch loops over configFiles, which is only set by gatherData on a
        // fresh install or by setIData when a "configs" entry is present; otherwise it stays null
        // here.
        if (MigrationUtil.isAll(this.migrationChoice)) {
            displayMessage("cfgMigrationAllSelectedConfirm");
        } else if (MigrationUtil.isNone(this.migrationChoice)) {
            displayMessage("cfgMigrationNoneSelectedConfirm");
        } else {
            displayMessage("cfgMigrationIndividualSelecteConfirm");
            for (String configName : configFiles) {
                displayMessage(configName);
            }
        }
    }

    /**
     * collect user input
     */
    @Override
    public void gatherData() throws MigrationException {

        // The same installation data drives both the selection prompt and the later lookup of
        // server.cnf in gatherPropertySettings.
        final InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();

        try {
            // Ask user if all / none / individual config files should be migrated
            // config file selection is only offered when this is not an overinstall
            boolean migratingServerCnf = false;
            // On an overinstall no selection prompt is shown, so migrationChoice keeps its initial
            // "All" and configFiles stays null.
            if (!data.isOverInstall()) {
                this.configFiles = new ArrayList<String>();
                this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil
                        .formatMessage("cmdCfgMigrationPromptMigrateConfigs"));
                if (MigrationUtil.isIndividual(this.migrationChoice)) {
                    // check each of the supported config files
                    File isDir = new File(data.getSrcDir());
                    List<File> configs = ConfigMigrator.getListOfConfigFiles(isDir, new File(data.getDestDir()));
                    for (File individualFile : configs) {
                        String fileName = MigrationUtil.getRelativeFileName(isDir, individualFile);
                        boolean migrateFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(
                                "cmdCfgMigrationPromptMigrateConfig", fileName));
                        if (migrateFile) {
                            this.configFiles.add(fileName); // Add this path to list
                            // Property defaults only matter when server.cnf is migrated, so this
                            // flag decides whether gatherPropertySettings runs.
                            if (fileName.endsWith("server.cnf")) {
                                migratingServerCnf = true;
                            }
                        }
                    } // for
                } else if (MigrationUtil.isAll(this.migrationChoice)) {
                    // Choosing all configs includes server.cnf, so the property prompts are
                    // needed; choosing none skips them.
                    migratingServerCnf = true;
                }
            }

            // Always ask for property defaults for overinstall scenario
            if (migratingServerCnf || data.isOverInstall()) {
                // On an overinstall the server.cnf properties are always asked for, whatever was
                // chosen for the config files.
                gatherPropertySettings();
            }
        } catch (IOException ex) {
            throw new MigrationException(ex);
        }
    }

    /**
     * Ask users what default property setting to use for upgrade
     *
     * @throws IOException
     */
    private void gatherPropertySettings() throws IOException {
        // The answer is compared case-insensitively below with "New", "Existing" and "Choose"; any
        // other value leaves propertyValues empty.
        this.propertyChoice = MigrationUtil.promptForNewOrExistingOrChoose(MigrationUtil
                .formatMessage("cmdCfgMigrationPromptPropDefaults"));

        // A fresh Values replaces any earlier one, so running this again drops answers from a
        // previous round.
        this.propertyValues = new Values();

        // Find the server.cnf file among the config files
        File serverCnfFile = new File("server.cnf");
        InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
        File isDir = new File(data.getSrcDir());
        List<File> configs = ConfigMigrator.getListOfConfigFiles(isDir, new File(data.getDestDir()));
        for (File individualFile : configs) {
            // If no listed config ends with server.cnf, the relative "server.cnf" set above is
            // loaded from the working directory instead.
            if (individualFile.getAbsolutePath().endsWith("server.cnf")) {
                serverCnfFile = individualFile;
                break;
            }
        }

        Properties prop = MigrationUtil.loadWattProperties(serverCnfFile);

        Iterator<PropertySettings> iter = this.propertySet.iterator();
        while (iter.hasNext()) {
            PropertySettings propertyDetail = iter.next();
            // Only properties missing from the source server.cnf get a value; explicitly set
            // properties keep their existing setting and are not added to propertyValues.
            if (prop.getProperty(propertyDetail.getName()) == null) {
                if ("New".equalsIgnoreCase(this.propertyChoice)) {
                    this.propertyValues.put(propertyDetail.getName(), propertyDetail.getNewDefault());
                } else if ("Existing".equalsIgnoreCase(this.propertyChoice)) {
                    this.propertyValues.put(propertyDetail.getName(), propertyDetail.getOldDefault());
                } else if ("Choose".equalsIgnoreCase(this.propertyChoice)) {
                    // In "Choose" mode the user is asked per property, with both defaults shown,
                    // and the answer is stored by getPropertySetting.
                    getPropertySetting(propertyDetail.getName(), propertyDetail.isNew(),
                            propertyDetail.getValues(), propertyDetail.getOldDefault(), propertyDetail.getNewDefault());
                }
            }
        }

    }

    /**
     * Get the property setting for a given property name
     *
     * @param name
     * @param newProp
     * @param values
     * @param oldDefault
     * @param newDefault
     * @throws IOException
     */
    private void getPropertySetting(String name, boolean newProp, String[] values, String oldDefault,
                                    String newDefault) throws IOException {
        String val = MigrationUtil.promptForPropertySetting(name, newProp, values, oldDefault, newDefault);
        this.propertyValues.put(name, val);
    }

    /**
     * updates iData
     */
    @Override
    public IData getIData() {

        Values values = new Values();

        // migrationChoice is always written; setIData reads it back under the same key.
        values.put("migrateConfigs", this.migrationChoice);
        if (MigrationUtil.isIndividual(this.migrationChoice)) {
            Values configsValues = new Values();
            // File names are stored as both key and value; setIData reads back only the values.
            if (this.configFiles != null) {
                for (String fileName : this.configFiles) {
                    configsValues.put(fileName, fileName);
                }
                values.put("configs", configsValues);
            }
        }

        // propertyValues stays null unless property settings were gathered or restored, and then
        // the key is omitted.
        if (this.propertyValues != null) {
            values.put(KEY_MIGR_CFG_VALS, this.propertyValues);
        }
        return values;
    }

    /**
     * restores iData
     */
    @Override
    public void setIData(IData data) {

        // Unknown keys are ignored. "configs" must hold an IData and KEY_MIGR_CFG_VALS a Values,
        // or the casts throw.
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            Object value = cursor.getValue();
            if (key.equals("migrateConfigs")) {
                this.migrationChoice = value.toString();
            } else if (key.equals("configs")) {
                IData configsStr = (IData) value;
                IDataCursor configsCursor = configsStr.getCursor();
                while (configsCursor.next()) {
                    // Restored names are appended, so calling setIData twice on one instance
                    // duplicates entries.
                    if (this.configFiles == null) {
                        this.configFiles = new ArrayList<String>();
                    }
                    this.configFiles.add(configsCursor.getValue().toString());
                }
            } else if (key.equals(KEY_MIGR_CFG_VALS)) {
                this.propertyValues = (Values) cursor.getValue();
            }
        }
        cursor.destroy();
    }

    /**
     * determines if the component is to be selected
     */
    @Override
    public boolean isSelected() {
        // Any choice other than "None", including "All" and "Individual", counts as selected.
        if (MigrationUtil.isNone(this.migrationChoice)) {
            return false;
        } else {
            return true;
        }
    }
}
