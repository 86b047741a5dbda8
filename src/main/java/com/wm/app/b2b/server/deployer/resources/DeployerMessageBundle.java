/*
 * Maps the deployer's message keys to English templates whose {0}, {1} and {2} placeholders are
 * filled by java.text.MessageFormat. The String constants name the keys, and the contents table
 * pairs each key with its text. DeployerUtils loads this class by its fully qualified name through
 * ResourceBundle.getBundle with the default locale. Its formatMessage then looks a key up here,
 * formats the text only when arguments are supplied, and returns the key itself when no entry
 * matches.
 */
package com.wm.app.b2b.server.deployer.resources;

import java.util.ListResourceBundle;

/**
 * Subclassing ListResourceBundle means lookups come from the Object[][] returned by getContents. A
 * caller asking for a key that has no row gets a MissingResourceException, which formatMessage
 * turns into the bare key.
 */
public class DeployerMessageBundle extends ListResourceBundle {
  /**
   * Each constant is a lookup key, and its value is the string stored in the table, which can
   * differ from the constant's name. Callers should pass the constant rather than a literal so
   * that both sides stay in step.
   */
  public static final String DEPLOY_SUCCESS           = "deploySuccess";
  /**
   * The template reuses {2} in both sentences, so the caller passes three arguments. For example,
   * {3, 1, "assets"} yields "Successfully deployed 3 assets. Could not deploy 1 assets. Check the
   * Integration Server log for details."
   */
  public static final String DEPLOY_ERROR             = "deployError";
  public static final String EXTRACT_SUCCESS          = "extractSuccess";
  /**
   * Follows the same three-argument layout as DEPLOY_ERROR: the success count, then the failure
   * count, then the shared word that follows both counts.
   */
  public static final String EXTRACT_ERROR            = "extractError";
  public static final String EXTRACT_NO_ASSETS        = "extractMessage";
  public static final String EXTRACT_NO_ASSETS_FOUND  = "extractNoAssetsFound";
  public static final String START_READ_PACKAGES      = "startReadPackages";
  public static final String START_READ_PACKAGE       = "startReadPackage";
  public static final String COMPLETE_WRITE_PACKAGE   = "completeWritePackage";
  public static final String NOT_A_PACKAGE            = "notAPackage";
  public static final String DONE_WITH_PACKAGES       = "doneWithPackages";
  public static final String DEPLOYER_EXPORT_ERR      = "deployerExportErr";
  public static final String ACL_WRITE_ERR            = "aclWriteErr";
  public static final String ACL_CONFIG_MISSING       = "aclConfigMissing";
  public static final String ASSET_CREATE_ERR         = "assetCreateErr";
  public static final String PROP_MESSAGE_ACL_MAP       = "aclMapPropMessage";
  public static final String PROP_MESSAGE_ACL_BROWSE    = "aclBrowsePropMessage";
  public static final String PROP_MESSAGE_ACL_READ      = "aclReadPropMessage";
  public static final String PROP_MESSAGE_ACL_WRITE     = "aclWritePropMessage";
  public static final String PROP_MESSAGE_ACL_LIST      = "aclListPropMessage";
  public static final String METADATA_SETTINGS_DISPLAY_NAME = "metadataSettings";
  public static final String PROXY_SERVER_SETTINGS_DISPLAY_NAME = "proxyServerSettings";
  public static final String KERBEROS_SETTINGS_DISPLAY_NAME = "kerberosSettings";
  public static final String DISABLE_BROKER_SETTINGS        = "disableBrokerSettings";
  public static final String CANT_DEL_BUILTIN_ASSET  = "cantDeleteBuiltIn";
  public static final String DELETED_ASSET           = "deleteAsset";
  public static final String UNABLE_TO_DELETE_ASSET  = "unableToDeleteAsset";
  public static final String ASSET_DOES_NOT_EXIST    = "assetDoesNotExist";
  public static final String ASSET_NOT_IN_NS         = "assetNotInNS";
  public static final String ASSET_TYPE_NOT_SUPPORTED = "assetTypeNotSupported";
  public static final String PORT_CANNOT_BE_DELETED  = "portCannotBeDeleted";
  /**
   * The template prints {1} before {0}, so the argument array is type first, then name. For
   * example, {"port", "myPort"} gives "Deployer will add or update asset myPort of type port."
   */
  public static final String DEPLOYER_SIMULATE_INFO    = "simulateInfoMessage";
  public static final String DEPLOYER_SIMULATE_WARNING = "warnRunningInSimulateMode";
  public static final String TRIGGER_WITHOUT_SERVICE = "triggerWithoutService";
  public static final String TRIGGER_WITHOUT_DOC_TYPE = "triggerWithoutDocType";
  public static final String CONNECTOR_WITHOUT_CONSUMER = "connectorWithoutConsumer";
  public static final String NO_ASEETS_TO_DEPLOY = "noAssetsToDeploy";
  
  
  /**
   * Each row is a pair of key and template, and every key must be a String for ListResourceBundle.
   * When a template is formatted with arguments, MessageFormat treats a single quote as the start
   * of a quoted section. Any apostrophe added to a template must therefore be written as two
   * single quotes. Templates fetched without arguments are returned exactly as they are stored.
   */
  static final Object[][] contents = {
                                      { DEPLOY_SUCCESS,  "Successfully deployed {0} {1}."  },
                                      { DEPLOY_ERROR,  "Successfully deployed {0} {2}. Could not deploy {1} {2}. Check the Integration Server log for details."  },
                                      { EXTRACT_SUCCESS,  "Successfully extracted {0} {1}."  },
                                      { EXTRACT_ERROR,  "Successfully extracted {0} {2}. Could not extract {1} {2}. Check the log for details."  },
                                      { EXTRACT_NO_ASSETS, "Cannot find configuration files for asset {0}. As a result,"
                                          + " Integration Server cannot extract the assets." },
                                      { EXTRACT_NO_ASSETS_FOUND, "No assets found for asset {0}." },
                                      { START_READ_PACKAGES, "Starting to read packages {0}." },
                                      { START_READ_PACKAGE, "Starting to read package [{0}]." },
                                      { COMPLETE_WRITE_PACKAGE, "Completed creation of ACDL and binary for a package [{0}]." },
                                      { NOT_A_PACKAGE, "[{0}] is not an Integration Server package." },
                                      { DEPLOYER_EXPORT_ERR, "Error occurred while exporting {0}: {1}" },
                                      { DONE_WITH_PACKAGES, "Completed all packages." },
                                      { ACL_WRITE_ERR, "Error writing ACL information for package {0}: {1}" },
                                      { ACL_CONFIG_MISSING, "Configuration data is missing. Cannot export ACL information for package {0}" },
                                      { ASSET_CREATE_ERR, "Error occurred while creating asset {0} in package {1}: {2}" },
                                      { PROP_MESSAGE_ACL_MAP, "aclmap for package: {0}" },
                                      { PROP_MESSAGE_ACL_BROWSE, "browseAcl for package: {0}" },
                                      { PROP_MESSAGE_ACL_READ, "readAcl for package: {0}" },
                                      { PROP_MESSAGE_ACL_WRITE, "writeAcl for package: {0}" },
                                      { METADATA_SETTINGS_DISPLAY_NAME, "Metadata Settings" },
                                      { PROXY_SERVER_SETTINGS_DISPLAY_NAME, "Proxy Server Bypass Settings" },
                                      { DISABLE_BROKER_SETTINGS, "Disabled Broker configuration." },
                                      { CANT_DEL_BUILTIN_ASSET, "Cannot delete a built-in system asset: {0}." },
                                      { DELETED_ASSET, "Deleted asset: {0}." },
                                      { UNABLE_TO_DELETE_ASSET, "Cannot delete asset: {0}." },
                                      { ASSET_DOES_NOT_EXIST, "Asset  does not exist, cannot delete asset: {0}." },
                                      { PORT_CANNOT_BE_DELETED, "Cannot delete port {0} because this port was exported using an older version of Integration Server."},
                                      { DEPLOYER_SIMULATE_INFO, "Deployer will add or update asset {1} of type {0}." },
                                      { DEPLOYER_SIMULATE_WARNING, "Executing the simulate operation. Deployer will not deploy the assets to the Integration Server." },
                                      { ASSET_NOT_IN_NS, "Deployer did not find a node in the Integration Server namespace corresponding to the asset {0}." },
                                      { ASSET_TYPE_NOT_SUPPORTED, "The asset type {0} is not supported." },
                                      { TRIGGER_WITHOUT_SERVICE, "Found invalid configuration for Trigger {0}. One of the conditions for the" + 
                                        " trigger is not associated with the service." },
                                      { TRIGGER_WITHOUT_DOC_TYPE, "Found invalid configuration for Trigger {0}. One of the conditions for the" +
                                        " trigger is not associated with the document type." },
                                      { CONNECTOR_WITHOUT_CONSUMER, "Found invalid configuration for web service connector {0}. No parent consumer found for the web service connector." },
                                      { NO_ASEETS_TO_DEPLOY, "Could not find any assets to deploy." }
                                   };

  /**
   * Returns the same static array on every call, not a new copy. The array is package-private, so
   * code in this package can read and change it directly.
   */
  public Object[][] getContents() {
    return contents;
  }
}
