/*
 * Gathers JDBC migration settings through console prompts: whether to migrate function aliases,
 * drivers and connection pools. When pools are chosen, it asks about each pool alias in the
 * source. gatherData must run first because it stores srcDir, which gatherConnPoolData reads. Each
 * pool the user declines to clone becomes a DBProperty holding a new URL, user and password.
 * getIData writes the flags and these entries into IData. setIData and setProperties rebuild them,
 * and isSelected reports whether any category was chosen.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.JDBCMigrator;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Command line client for migrating jdbc configuration.
 *
 */

public class CmdJDBCMigratorClient extends CmdAbstractMigratorClient {

    /**
     * Prompt user if function alias to be migrated
     */
    private boolean funcAliasMigration;

    /**
     * Prompt user if drivers to be migrated
     */
    private boolean driversMigration;

    /**
     * Prompt user if connection pool to be migrated
     */
    private boolean connPoolMigration;

    /**
     * Source installation directory
     */
    private String srcDir;

    /**
     * Store list of DB properties
     */
    private List<DBProperty> dbProperties = new ArrayList<DBProperty>();


    /**
     * collect user input
     */
    @Override
    public void gatherData() throws MigrationException {
        InstallationData data = MigrationApp.getUserFeedbackProvider().getInstallationData();
        // Kept in a field because gatherConnPoolData looks up pool and function aliases from this
        // directory.
        this.srcDir = data.getSrcDir();
        try {
            // The three questions are always asked in this order; an IOException from the console
            // is rethrown as a MigrationException.
            this.funcAliasMigration = MigrationUtil.promptForYesOrNo(MigrationUtil
                    .formatMessage("cmdJdbcCfgMigrationPromptMigrateFuncConfigs"));
            this.driversMigration = MigrationUtil.promptForYesOrNo(MigrationUtil
                    .formatMessage("cmdJdbcCfgMigrationPromptMigrateDriverConfigs"));
            this.connPoolMigration = MigrationUtil.promptForYesOrNo(MigrationUtil
                    .formatMessage("cmdJdbcCfgMigrationPromptMigratePoolConfigs"));

            // Per-pool details are collected only when pool migration was answered yes.
            if (this.connPoolMigration) {
                gatherConnPoolData();
            }
        } catch (IOException e) {
            throw new MigrationException(e);
        }


    }

    /**
     * verify user input
     */
    @Override
    public void confirmData() {

        if (this.funcAliasMigration) {
            displayMessage("jdbcCfgMigrationFunctions");
        }
        if (this.driversMigration) {
            displayMessage("jdbcCfgMigrationDrivers");
        }
        if (this.connPoolMigration) {
            displayMessage("jdbcCfgMigrationPools");
        }

    }

    /**
     * For each pool alias in the source it asks whether to clone the pool as is. The map lists the
     * function aliases that use each pool, so the prompt can show them. A pool with no map entry
     * gets a prompt without that list.
     */
    private void gatherConnPoolData() throws IOException, MigrationException {
        // Store mapping of connection pools and function aliases
        Map<String, StringBuilder> map = JDBCMigrator.getConnPoolForFunctions(this.srcDir);


        // Process each connection pool
        for (String connPoolAlias : JDBCMigrator.getPoolAliases(this.srcDir)) {
            // Pass in the functional aliases that reference this connection pool
            StringBuilder sb = map.get(connPoolAlias);
            // Reset for each pool, so the answer for one pool never carries over to the next.
            boolean cloned = false;
            if (sb == null) {
                cloned = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(
                        "cmdJdbcCfgMigrationPromptMigratePoolConfigEmpty", new Object[]{connPoolAlias}), false);
            } else {
                cloned = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage(
                        "cmdJdbcCfgMigrationPromptMigratePoolConfig", new Object[]{connPoolAlias, sb}), false);
            }
            // Ensure not cloned
            if (!cloned) {
                // If no, prompt for URL, user name and password
                DBProperty property = new DBProperty(connPoolAlias);

                // A declined clone needs a URL, user name and password, each asked through a
                // mandatory prompt; the password uses a separate password prompt.
                property.setUrl(MigrationUtil.promptForMandatoryMessage(MigrationUtil
                        .formatMessage("cmdJdbcCfgMigrationPromptMigratePoolUrl")));
                property.setUserName(MigrationUtil.promptForMandatoryMessage(MigrationUtil
                        .formatMessage("cmdJdbcCfgMigrationPromptMigratePoolUser")));
                property.setPassword(MigrationUtil.promptForMandatoryPasswordMessage(MigrationUtil
                        .formatMessage("cmdJdbcCfgMigrationPromptMigratePoolPassword")));
                // An empty alias, URL, user or password throws here and ends gatherData;
                // properties already added for earlier pools stay in the list.
                property.validate();
                // The list holds only pools that will be reconfigured; cloned pools leave no
                // entry.
                this.dbProperties.add(property);
            }
        }
    }

    /**
     * determines if the component is to be selected
     */
    @Override
    public boolean isSelected() {

        // False only when all three answers were no.
        if (this.funcAliasMigration == false && this.driversMigration == false
                && this.connPoolMigration == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * updates iData
     */
    @Override
    public IData getIData() {

        Values values = new Values();

        // Flags are stored as "Y" or "N"; setIData treats any value other than "Y" as false.
        values.put("migrateJDBCFunctions", this.funcAliasMigration ? "Y" : "N");
        values.put("migrateJDBCDrivers", this.driversMigration ? "Y" : "N");
        values.put("migrateJDBCPools", this.connPoolMigration ? "Y" : "N");


        // With no reconfigured pools the "poolConfigs" key is left out, and setIData then leaves
        // dbProperties untouched.
        if (this.dbProperties.size() != 0) {

            Values clonedValues = new Values();
            for (DBProperty property : this.dbProperties) {
                // Example: alias "pool1" becomes poolConfigs → pool1 → {dbURL, userid, password};
                // the getters turn null fields into "".
                Values temp = new Values();
                temp.put("dbURL", property.getUrl());
                temp.put("userid", property.getUserName());
                temp.put("password", property.getPassword());
                clonedValues.put(property.getAlias(), temp);
            }

            values.put("poolConfigs", clonedValues);
        }

        return values;
    }

    /**
     * restores iData
     */
    @Override
    public void setIData(IData data) {

        // Keys other than the four below are skipped.
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            switch (key) {
                case "migrateJDBCFunctions":
                    this.funcAliasMigration = "Y".equals(cursor.getValue());
                    break;
                case "migrateJDBCDrivers":
                    this.driversMigration = "Y".equals(cursor.getValue());
                    break;
                case "migrateJDBCPools":
                    this.connPoolMigration = "Y".equals(cursor.getValue());
                    break;
                case "poolConfigs":
                    // Entries are appended to dbProperties without clearing it, so calling
                    // setIData after gatherData adds to the gathered list.
                    IData jdbcPool = (IData) cursor.getValue();
                    setProperties(jdbcPool, null);
                    break;
            }
        }
        cursor.destroy();
    }

    /**
     * Walks a two-level structure recursively. At the top it is called with a null property, and
     * every key is a pool alias whose value is another IData. That alias becomes a new DBProperty,
     * and the method recurses into the value to fill in dbURL, userid and password. Example:
     * {pool1: {dbURL: u, userid: a, password: p}} adds one DBProperty("pool1") with those three
     * values.
     */
    private void setProperties(IData data, DBProperty property) {
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            switch (key) {
                case "dbURL":
                    property.setUrl((String) cursor.getValue());
                    break;
                case "userid":
                    property.setUserName((String) cursor.getValue());
                    break;
                case "password":
                    property.setPassword((String) cursor.getValue());
                    break;
                default:
                    // Set the alias
                    DBProperty temp = new DBProperty(key);
                    this.dbProperties.add(temp);
                    IData subValues = (IData) cursor.getValue();
                    setProperties(subValues, temp);
                    break;
            }
        }
        cursor.destroy();
    }

    /**
     * Holds one pool's replacement connection settings. The getters return "" for null, which
     * validate relies on. Equality and hashing use only the alias.
     */
    public static class DBProperty {
        private String url;
        private String userName;
        private String password;
        private String alias;
        private String functionalAliases;

        public DBProperty(String alias) {
            this.alias = alias;
        }

        public String getUrl() {
            if (this.url == null) {
                return "";
            }
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUserName() {
            if (this.userName == null) {
                return "";
            }
            return this.userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            if (this.password == null) {
                return "";
            }
            return this.password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Turns the char array into a String, so the password is then held as a String.
         */
        public void setPassword(char[] password) {
            this.password = new String(password);
        }

        public String getAlias() {
            if (this.alias == null) {
                return "";
            }
            return this.alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getFunctionalAliases() {
            if (this.functionalAliases == null) {
                return "";
            }
            return this.functionalAliases;
        }

        public void setFunctionalAliases(String functionalAliases) {
            this.functionalAliases = functionalAliases;
        }

        @Override
        public int hashCode() {
            // Only the alias feeds the hash, matching equals, which compares aliases alone.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.alias == null) ? 0 : this.alias.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            DBProperty other = (DBProperty) obj;
            if (this.alias == null) {
                if (other.alias != null) return false;
            } else if (!this.alias.equals(other.alias)) return false;
            return true;
        }

        /**
         * Checks alias, URL, user name and password in that order and throws on the first empty
         * one. Because the getters map null to "", a null field fails the same way as an empty
         * one.
         */
        public void validate() throws MigrationException {
            if ("".equals(this.getAlias())) {
                throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyAlias"));
            }
            if ("".equals(this.getUrl())) {
                throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyUrl", this.alias));
            }
            if ("".equals(this.getUserName())) {
                throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyUserName", this.alias));
            }
            if ("".equals(this.getPassword())) {
                throw new MigrationException(MigrationUtil.formatMessage("jdbcCfgMigrationEmptyPassword", this.alias));
            }
        }

    }

}
