/*
 * Sets clientAuth to "none" on each listener whose protocol is exactly HTTP, in each package's
 * config/listeners.cnf under the destination installation. migrate gathers the files with
 * getAllListenerDotCnfs, then reads each one with XMLCoder, edits its listener records in place
 * and writes the whole file back. Each file succeeds or fails on its own and errors are recorded
 * per file. An error before the loop, such as a missing packages folder, is recorded once under
 * the name listeners.cnf.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Migrator that sets the clientAuth attribute of HTTP ports in the packages' listeners.cnf files to none.
 */
public class PortClientAuthMigrator extends MigrationBase
{
    /**
     * Compared case-sensitively, so HTTPS or lower-case protocols are left untouched.
     */
    private final String HTTP = "HTTP";

    @Override
    public void migrate(IData inputData) throws Exception {
        MigrationUtil.recordMessage("\n");
        try {
            String destDir = getDestinationDirectory();
            ArrayList<File> packageConfigs = getAllListenerDotCnfs(destDir);
            for (File packageConfig : packageConfigs) {
                try {
                    migrateAuthType(packageConfig);
                } catch (Exception ioe) {
                    recordError(ioe,packageConfig);
                }
            }
        } catch (Throwable t) {
            recordError(t,null);
        }
    }

    public static String getDestinationDirectory() {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        return installationData.getDestDir();
    }

    /**
     * Looks only one level down: each direct subfolder of destDir/packages is checked for
     * config/listeners.cnf, and entries that are not folders are ignored. A missing packages
     * folder throws FileNotFoundException.
     */
    public static ArrayList<File> getAllListenerDotCnfs(String destDir) throws IOException {
        File pkgRoot = new File(destDir, "packages");
        if (!(pkgRoot.exists() && pkgRoot.isDirectory()))
            throw new FileNotFoundException("Directory " + pkgRoot.getAbsolutePath() + " not found");
        ArrayList<File> cfgFiles = new ArrayList<File>();
        File[] pkgs = pkgRoot.listFiles();
        for (File pkg : pkgs)
            if(pkg.isDirectory()){
            File cfgDir = new File(pkg, "config");
            if (cfgDir.exists() && cfgDir.isDirectory()) {
                File listenersDotCnf = new File(cfgDir, "listeners.cnf");
                if(listenersDotCnf.exists())
                    cfgFiles.add(listenersDotCnf);
            }
        }
        return cfgFiles;
    }

    private void migrateAuthType(File listenersCnf) throws IOException {
        MigrationUtil.recordMessage("portClientAuthMigrationPkg", listenersCnf.getAbsolutePath());
        Values root = readFileValues(listenersCnf);
        Values listeners = root.getValues("listeners");
        String[] allListenerKeys = listeners.getValueKeys();
        // Each value under listeners is itself a listener record; its clientAuth is overwritten or
        // added, and listeners with other protocols keep their setting.
        for (String listenerKey : allListenerKeys) {
            Values listenerValues = (Values)listeners.getValue(listenerKey);
            String protocol = listenerValues.getString("protocol");
            if (HTTP.equals(protocol))
                listenerValues.put("clientAuth","none");
        }
        saveFileValues(root, listenersCnf);
        recordSuccess(listenersCnf);
    }

    /**
     * Returns null for a missing, non-regular or zero-length file instead of throwing.
     */
    public static Values readFileValues(File file) throws IOException {
        if (file.exists() && file.isFile() && (file.length() > 0)) {
            XMLCoder coder = new XMLCoder(true);
            coder.setUseOIDs(false);
            return coder.readFromFile(file);
        }
        return null;
    }

    public static void saveFileValues(Values config, File file) throws IOException {
        XMLCoder coder = new XMLCoder(true);
        coder.setUseOIDs(false);
        coder.writeToFile(file, config);
    }

    private void recordError(Throwable t, File cfgFile) {
        String exMsg = t.getClass().getName() + ": " + t.getLocalizedMessage();
        // The user's answer is not used here, so migrate goes on with the next file either way.
        MigrationUtil.continueOnError(exMsg);
        String msg = MigrationUtil.formatMessage("portClientAuthMigrationError", exMsg);
        MigrationEvent event = new MigrationEvent(migratorBean.getName(), cfgFile==null?"listeners.cnf":cfgFile.getAbsolutePath(), msg, false,t.getLocalizedMessage(),t);
        MigrationApp.addMigrationEvent(event);
    }

    private void recordSuccess(File file) {
        String taskDesc = MigrationUtil.formatMessage("portClientAuthMigrationOK");
        MigrationEvent event = new MigrationEvent(migratorBean.getName(), extractRelativePath(file), taskDesc);
        MigrationApp.addMigrationEvent(event);
    }
    private String extractRelativePath(File file){
        String aPath = file.getAbsolutePath();
        // Cuts the path at the first "packages", e.g. /opt/is/packages/WmRoot/config/listeners.cnf
        // gives packages/WmRoot/config/listeners.cnf.
        int idx = aPath.indexOf("packages");
        return aPath.substring(idx);
    }
}
