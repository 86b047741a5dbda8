/*
 * Collects the ACL assignments of one package's assets and writes them to the package's config
 * files. If the ACL manager is not running, the constructor records a warning and the handler
 * stays inactive, so generateAcls adds no references and storeAcls writes nothing. generateAcls
 * runs once per asset, merging that asset's standard, browse, read and write ACL maps into four
 * Properties and adding a reference for each distinct ACL name. storeAcls writes only what has
 * been accumulated, so it belongs after the last generateAcls call.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.zallador.is.metadata.assets.Asset;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class AclHandler {
    /**
     * Set once in the constructor; the four maps exist only when this is true, so every use of
     * them is guarded by it.
     */
    private boolean genAclInfo = false;
    private Properties aclmap;
    private Properties browseAcl;
    private Properties readAcl;
    private Properties writeAcl;
    private List<AcdlReportMessage> messages;
    private String packageName;

    public AclHandler(List<AcdlReportMessage> messages, String packageName) {

        this.messages = messages;
        this.packageName = packageName;

        if (ACLManager.isRunning()) {
            genAclInfo = true;
            aclmap = new Properties();
            browseAcl = new Properties();
            readAcl = new Properties();
            writeAcl = new Properties();
        } else {
            messages.add(new AcdlReportMessage(
                    AcdlReportMessage.MessageType.WARNING, DeployerUtils.formatMessage(
                            "aclConfigMissing", new Object[] { packageName }),
                    packageName, "ispackage"));
        }
    }

    /**
     * Generates the mapping of assets to ACLs.
     *
     * @param asset The asset whose ACLs are to be examined.
     * @param componentConfig Component configuration
     */
    public void generateAcls(Asset asset,
                             ComponentConfig componentConfig) {
        // The TreeSet removes duplicates across the four lookups and orders names alphabetically.
        // If the standard map holds "Admin" and the read map holds "Admin" and "Dev", each of
        // Admin and Dev is referenced once.
        TreeSet<String> aclSet = new TreeSet<String>();
        if (genAclInfo) {
            // standard ACL mapping file
            Map<String, String> acl = ACLManager.getAuthAclGroupInh(asset.getName());
            if (acl != null && acl.size() > 0) {
                // putAll replaces an entry with the same key added earlier by another asset.
                aclmap.putAll(acl);
                aclSet.addAll(acl.values());
            }

            // browse ACL mapping file
            acl = ACLManager.getBrowseAuthAclGroupInh(asset.getName());
            if (acl != null && acl.size() > 0) {
                browseAcl.putAll(acl);
                aclSet.addAll(acl.values());
            }

            // read ACL mapping file
            acl = ACLManager.getReadAuthAclGroupInh(asset.getName());
            if (acl != null && acl.size() > 0) {
                readAcl.putAll(acl);
                aclSet.addAll(acl.values());
            }

            // write ACL mapping file
            acl = ACLManager.getWriteAuthAclGroupInh(asset.getName());
            if (acl != null && acl.size() > 0) {
                writeAcl.putAll(acl);
                aclSet.addAll(acl.values());
            }
        }
        for (String aclName : aclSet) {
            ACLsDeployerImpl.addAclReference(componentConfig, aclName);
        }
    }

    /**
     * The first IOException stops the remaining files and adds a single ERROR message; files
     * already written stay in place.
     */
    public void storeAcls() {
        if (genAclInfo) {
            try {
                // get the package config directory
                File confDir = Server.getResources().getPackageConfigDir(packageName);

                // create acl map file
                storeAclInfo(aclmap, new File(confDir, "aclmap_pkg.cnf"),
                        DeployerUtils.formatMessage("aclMapPropMessage", new Object[] { packageName }));

                // create browse-only acl map file
                storeAclInfo(browseAcl, new File(confDir, "browsemap_pkg.cnf"),
                        DeployerUtils.formatMessage("aclBrowsePropMessage", new Object[] { packageName }));

                // create read only acl map file
                storeAclInfo(readAcl, new File(confDir, "readmap_pkg.cnf"),
                        DeployerUtils.formatMessage("aclReadPropMessage", new Object[] { packageName }));

                // create write only acl map file
                storeAclInfo(writeAcl, new File(confDir, "writemap_pkg.cnf"),
                        DeployerUtils.formatMessage("aclWritePropMessage", new Object[] { packageName }));
            } catch (IOException ioe) {
                messages.add(new AcdlReportMessage(
                        AcdlReportMessage.MessageType.ERROR, DeployerUtils.formatMessage(
                                "aclWriteErr", new Object[] { packageName, ioe.getMessage() }),
                        packageName, "ispackage", ioe));
            }
        }
    }

    private void storeAclInfo(Properties map, File destinationFile, String comments) throws IOException {
        // An empty map produces no file, so any existing file of that name is left untouched.
        if (map.size() == 0) return;
        FileOutputStream fos = new FileOutputStream(destinationFile);
        // Properties.store writes the comments as a header line followed by a timestamp line, then
        // the entries.
        map.store(fos, comments);
        fos.close();
    }
}
