/*
 * Builds ACDL composite descriptors and serializes them as XML streams. For a package, it gathers
 * the package component and one component per asset from the component factory, generates and
 * stores ACL entries, adds file and folder components, and appends fixed install options. For a
 * configuration, the caller supplies the components. Both paths stamp shared build properties into
 * the caller's property map through createCompositeConfig. Per-asset failures go into the shared
 * messages list instead of aborting the build.
 */
package com.wm.app.b2b.server.deployer;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.config.BuildPropertyConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.helpers.AclHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeployerDataGenerator
{
    /**
     * The composite name is derived from name by DeployerUtils. The implementation type is stored
     * as given, and this class passes only "ispackage" or "isconfiguration".
     */
    private static CompositeConfig createCompositeConfig(String name, String implementationType, List<ComponentConfig> components, Map<String, String> properties)
    {

        CompositeConfig compositeConfig = new CompositeConfig(DeployerUtils.formCompositeName(name), components);
        ImplementationConfig implementationConfig = new ImplementationConfig(implementationType);
        compositeConfig.setImplementation(implementationConfig);
        addCommonCompositeProperties(compositeConfig, properties);

        return compositeConfig;
    }

    private static CompositeConfig createPackageCompositeConfig(String packageName, Map<String, String> properties, List<AcdlReportMessage> messages, Values manifestEntries) throws DeployerException
    {

        PackageAsset pkg = new PackageAsset(PackageAsset.getPackageForName(packageName));
        ComponentConfigFactory componentConfigFactory = ComponentConfigFactory.instance();
        AclHandler aclHandler = new AclHandler(messages, packageName);

        List<Asset> assets = pkg.getAllAssets();

        List<ComponentConfig> components = new ArrayList<ComponentConfig>();
        // The composite is created before any components are collected; the same list object is
        // then filled below.
        CompositeConfig compositeConfig = createCompositeConfig(packageName, "ispackage", components, properties);

        ComponentConfig packageComponent = componentConfigFactory.createComponentConfig(pkg, messages);

        // The package's own component is added first and carries the list ACL named by the
        // manifest entry "listACL". With no manifest, the reference is made with a null name.
        if (packageComponent != null)
        {
            components.add(packageComponent);
            String aclName = manifestEntries != null ? manifestEntries.getString("listACL") : null;

            ACLsDeployerImpl.addAclReference(packageComponent, aclName);
        }

        // A DeployerException on one asset becomes an ERROR report message naming the asset, the
        // package and the cause, and the loop moves on to the next asset. Null components are
        // skipped without a message.
        for (Asset asset : assets)
        {
            try
            {
                ComponentConfig component = componentConfigFactory.createComponentConfig(asset, messages);

                if (component != null)
                {
                    components.add(component);
                    aclHandler.generateAcls(asset, component);
                }
            }
            catch (DeployerException ex)
            {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, DeployerUtils.formatMessage("assetCreateErr", new Object[]
                { asset.getName(), packageName, ex.getMessage() }), asset.getName(), componentConfigFactory.getDeployerAssetType(asset), ex));
            }
        }

        // ACLs collected across all assets are stored once, after the loop.
        aclHandler.storeAcls();
        componentConfigFactory.createComponentForPackageFilesAndFolders(packageName, compositeConfig);
        addSubVars(compositeConfig);

        return compositeConfig;
    }

    /**
     * Mutates the caller's map: it fills a missing MinimumTargetRuntimeVersion with this server's
     * build version and always overwrites BuildTimestamp. It then adds each entry as a build
     * property in the map's iteration order.
     */
    private static void addCommonCompositeProperties(CompositeConfig compositeConfig, Map<String, String> properties)
    {
        // Default the minimum target runtime version to this server's version
        if (!properties.containsKey("MinimumTargetRuntimeVersion"))
        {
            properties.put("MinimumTargetRuntimeVersion", Build.getVersion());
        }

        // No zone designator is written and the JVM's default time zone applies; HH is the 24-hour
        // clock, so 2 PM prints as 14.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        properties.put("BuildTimestamp", df.format(new Date()));

        Iterator<String> keys = properties.keySet().iterator();

        while (keys.hasNext())
        {
            String key = keys.next();
            String value = properties.get(key);

            compositeConfig.addProperty(new BuildPropertyConfig(key, value));
        }
    }

    /**
     * Install-time defaults for package composites. Activation, archiving, compilation, fragment
     * handling and document-type sync are on; ACL clearing, active-package blocking and trigger
     * suspension are off; the execution check is "0". Each display name is looked up under
     * "ispackage".
     */
    private static void addSubVars(CompositeConfig compositeConfig)
    {
        compositeConfig.addProperty(new PropertyConfig("activatePkgOnInstall", "true", DisplayNameConstants.getDisplayName("ispackage", "activatePkgOnInstall")));
        compositeConfig.addProperty(new PropertyConfig("archivePkgOnInstall", "true", DisplayNameConstants.getDisplayName("ispackage", "archivePkgOnInstall")));
        compositeConfig.addProperty(new PropertyConfig("compilePackage", "true", DisplayNameConstants.getDisplayName("ispackage", "compilePackage")));
        compositeConfig.addProperty(new PropertyConfig("fragPackage", "true", DisplayNameConstants.getDisplayName("ispackage", "fragPackage")));
        compositeConfig.addProperty(new PropertyConfig("clearACLs", "false", DisplayNameConstants.getDisplayName("ispackage", "clearACLs")));
        compositeConfig.addProperty(new PropertyConfig("disallowActivePackageInstall", "false", DisplayNameConstants.getDisplayName("ispackage", "disallowActivePackageInstall")));
        compositeConfig.addProperty(new PropertyConfig("packageExecutionCheck", "0", DisplayNameConstants.getDisplayName("ispackage", "packageExecutionCheck")));
        compositeConfig.addProperty(new PropertyConfig("suspendTriggersDuringDeploy", "false", DisplayNameConstants.getDisplayName("ispackage", "suspendTriggersDuringDeploy")));
        compositeConfig.addProperty(new PropertyConfig("syncDocTypesToBroker", "true", DisplayNameConstants.getDisplayName("ispackage", "syncDocTypesToBroker")));
    }

    public static FileUtil.TemporaryOutputStream createPackageACDLAsStream(String packageName, Map<String, String> properties, List<AcdlReportMessage> messages, Values manifestEntries) throws DeployerException
    {
        CompositeConfig compositeConfig = createPackageCompositeConfig(packageName, properties, messages, manifestEntries);
        return compositeConfig.getXMLAsStream();
    }

    public static FileUtil.TemporaryOutputStream createConfigurationACDLAsStream(String name, List<ComponentConfig> components, Map<String, String> properties) throws DeployerException
    {
        CompositeConfig compositeConfig = createCompositeConfig(name, "isconfiguration", components, properties);
        return compositeConfig.getXMLAsStream();
    }

    /**
     * Returns a new map on each call. A version tag of only spaces is kept, because only an empty
     * string is rejected, while a blank target version fails the trimmed check and is dropped.
     * Without a target version, addCommonCompositeProperties later supplies the server's own
     * version.
     */
    public static Map<String, String> getCommonProperties()
    {
        Map<String, String> properties = new HashMap<String, String>();
        String deployVersion = System.getProperty("watt.server.deployer.versionTag");
        String minTargetVersion = System.getProperty("watt.server.deployer.targetVersion");
        if (deployVersion != null && !deployVersion.isEmpty())
        {
            properties.put("BuildVersion", deployVersion);
        }

        if (minTargetVersion != null && minTargetVersion.trim().length() > 0)
        {
            properties.put("MinimumTargetRuntimeVersion", minTargetVersion);
        }
        return properties;
    }
}
