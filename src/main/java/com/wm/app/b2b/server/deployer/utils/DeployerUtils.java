package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.XOPObject;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

public class DeployerUtils {
	// Resource bundle holding the deployer messages and display names.

	private static final String BUNDLE_NAME = "com.wm.app.b2b.server.deployer.resources.DeployerMessageBundle";

	/**
	 * Loaded once per class load with the JVM default locale; a later change of default locale
	 * does not reload the messages.
	 */
	private static ResourceBundle _bundle = ResourceBundle.getBundle(
			BUNDLE_NAME, Locale.getDefault());

	/**
	 * This method returns a new work directory location under the package
	 * deployer directory. The directory itself is not created.
	 * 
	 * @return work directory path
	 */
	public static File getWorkDir() {
		// Each call yields a different, not yet created directory under the package deployer
		// directory, so callers must keep the returned File to reuse the same location.
		return getWorkDir(Server.getPkgDeployerDir());
	}

	/**
	 * This method forms a work directory path with a UUID for a process. The
	 * directory itself is not created.
	 * 
	 * @param rootDir
	 *            root directory under which the work directory is located
	 * @return work directory
	 */
	public static File getWorkDir(File rootDir) {
		// A random UUID keeps concurrent processes from sharing a work directory, for example
		// rootDir/work_3f2a... on each run.
		UUID id = UUID.randomUUID();
		StringBuffer sb = new StringBuffer();
		sb.append(rootDir).append(File.separatorChar).append("work_").append(id);
		return new File(sb.toString());
	}

	/**
	 * This method forms the namespace name using the given NSName. The colons
	 * (:) are replaced with dots (.) in the full name of given NSName and
	 * returns namespace name.
	 * 
	 * @param name
	 *            NSName whose full name has its colons (:) replaced with
	 *            dots (.)
	 * @return namespace name
	 */
	public static String formNamespaceName(NSName name) {
		return name.getFullName().replace(':', '.');
	}

	/**
	 * Returns NSName object for the given asset name.
	 * 
	 * @param assetName
	 * @return
	 */
	public static NSName formNSNameFromAssetName(String assetName) {
		// Only the last dot becomes the colon, so "a.b.c" maps to "a.b:c". A name with no dot
		// gives an index of -1 and substring throws StringIndexOutOfBoundsException.
		int idx = assetName.lastIndexOf(".");
		String assetNsName = assetName
				.substring(0, idx)
				.concat(":")
				.concat(assetName.substring(idx + 1));
		return NSName.create(assetNsName);
	}

	/**
	 * This method forms a deployer compatible component name from the full name
	 * of given NSname object. Replaces colon (:) with dots (.) and returns
	 * component name.
	 * 
	 * @param name
	 *            NSName object
	 * @return
	 */
	public static String formComponentName(NSName name) {
		return formComponentName(name.getFullName());
	}

	/**
	 * This forms the composite name for deployer for the given name.
	 * 
	 * @param name
	 *            composite name
	 * @return composite name
	 */
	public static String formCompositeName(String name) {
		// Returns the name unchanged; composite names need no conversion here.
		return name;
	}

	/**
	 * This method forms a deployer compatible component name from the
	 * namespace/asset name. Replaces colon (:) with dots (.) and returns the
	 * component name.
	 * 
	 * @param name
	 *            component name in which replaces colon (:) with dots (.)
	 * @return name that has colon replaced with dots (.)
	 */
	public static String formComponentName(String name) {
		return name.replace(':', '.');
	}

	/**
	 * This method forms the component name from relative file name. Replaces
	 * the Operating system specific file separator with dots (.) and returns
	 * component name.
	 * 
	 * @param parentDir
	 * @param childDir
	 * @return
	 */
	public static String formComponentName(File parentDir, File childDir) {
		String relativeFileName = getRelativeFileName(parentDir, childDir);
		// The relative path from getRelativeFileName becomes a dotted name, e.g. "ns/a/b" turns
		// into "ns.a.b" on a system using '/'.
		return relativeFileName.replace(File.separatorChar, '.');
	}

	/**
	 * This method forms the blaze deployment descriptor name by using given
	 * package name and descriptor file.
	 * 
	 * @param packageName
	 *            blaze package name
	 * @param descriptorFile
	 *            deployment descriptor file
	 * @return blaze deployment descriptor name of the form
	 *         packageName.config.descriptorFile
	 */
	public static String formBlazeDeploymentDescriptor(String packageName,
			String descriptorFile) {
		return formComponentName (packageName.concat(".")
				.concat("config").concat(".")
				.concat(descriptorFile));
	}

	/**
	 * This method forms the blaze compiled project name using given
	 * packageName and compiled project file.
     *
     * Known possibilities of compiledProject file name:
     * 
     * 1. ServicesCompiledProject_service_0.adb
     * 2. ServicesCompiledProject.adb
	 * 
	 * @param packageName
	 *            Blaze package name
	 * @param compiledProjectFile
	 *            compiled project file
	 * @return blaze compiled project name like
	 *         "WmBlazeRT.blaze.config.ServicesCompiledProject_service_0.adb"
	 */
	public static String formBlazeCompiledProject(String packageName,
			String compiledProjectFile) {
		// The file name must contain ".adb", otherwise indexOf returns -1 and substring throws.
		// The text from the first ".adb" onward is dropped to get the prefix.
		String compiledProjectPrefix = compiledProjectFile.substring(0,
				compiledProjectFile.indexOf(".adb"));
		// Append _service_0.adb unless the file name already carries _service_0.
		String compiledProjectModifiedFile = compiledProjectPrefix.endsWith(
				"_service_0") ? compiledProjectFile
				: compiledProjectPrefix
						.concat("_service_0.adb");
		return formComponentName(packageName.concat(".")
				.concat("config").concat(".")
				.concat(compiledProjectModifiedFile));
	}

	/**
	 * <code>formRuntimeComponentName()</code> method prepends the
	 * <code>prefix</code> to given <code>name</code>.
	 * 
	 * @param prefix
	 *            the prefix that goes before the name
	 * @param name
	 *            the name
	 * @return the <code>name</code> with colons replaced by dots, prefixed
	 *         with <code>prefix</code> when it is not null
	 */
	public static String formRuntimeComponentName(String prefix, String name) {
		String str = name.replace(':', '.');
		// With a null prefix only the colon replacement is applied; with prefix "ISPackage" and
		// name "a:b" the result is "ISPackage.a.b".
		if (prefix != null) {
			StringBuffer sb = new StringBuffer(prefix).append('.').append(str);
			str = sb.toString();
		}
		return str;
	}

	/**
	 * <code>createBundleZipFileName()</code> method creates a zip file name using
	 * bundle name.
	 * 
	 * @param bundleName
	 *            the name of bundle
	 * @return zip file name
	 */
	public static String createBundleZipFileName(String bundleName) {
		return bundleName + ".zip";
	}

	/**
	 * Creates a bundle descriptor file name based on the bundle name
	 * 
	 * @param bundleName
	 * @return
	 */
	public static String createBundleDescriptorFileName(String bundleName) {
		return bundleName + ".acdl";
	}

	/**
	 * <code>isNamespaceAsset()</code> method checks whether the given asset is
	 * namespace asset or not. If the given asset is namespace asset then it
	 * returns true else returns false.
	 * 
	 * @param assetType
	 *            type of asset
	 * @return true, if it is a namespace asset else false
	 */
	public static boolean isNamespaceAsset(String assetType) {
		return DeployerConfigConstants.NS_ASSETS.contains(assetType);
	}

	/**
	 * <code>isRuntimeAsset()</code> method checks whether the given asset is
	 * runtime asset or not. If the given asset is runtime asset then it returns
	 * true else returns false.
	 * 
	 * @param assetType
	 *            type of asset
	 * @return true, if it is a runtime asset else false
	 */
	public static boolean isRuntimeAsset(String assetType) {
		return DeployerConfigConstants.RUNTIME_ASSETS.contains(assetType);
	}

	/**
	 * This method will add any folder structure required to get the asset
	 * following the folder hiearchy of the asset in ns namespace, but only
	 * adding the folders that are not already in the working directory for the
	 * export just in case there inquries about assets that may reside at the
	 * same node
	 * 
	 * @param component
	 *            the ComponentConfig of the asset to include
	 * @param fileHandler
	 *            the FileHandler to copy the files from
	 * @param packageName
	 *            The name of the package
	 * @param addedFolders
	 *            the a List containing information about the folders that have
	 *            been added previously
	 * @throws DeployerException
	 */
	public static void addFiles(ComponentConfig component,
			FileHandler fileHandler, String packageName, List<String> addedFolders)
			throws DeployerException {
		String assetName = component.getName();
		// Now go and individually copy the folers from the top level of the
		// namesapce tree to the base node of the asset. We only care about what
		// these directorys contain and not their peers
		StringTokenizer tokenizer = new StringTokenizer(assetName,
				".");
		File srcRoot = fileHandler.getRootDir();
		File targetRoot = fileHandler.getWorkDir();
		File srcFolder = new File(srcRoot, "ns");
		File targetFolder = new File(targetRoot, "ns");

		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			srcFolder = new File(srcFolder, token);
			targetFolder = new File(targetFolder, token);
			// addedFolders holds absolute source paths and is shared across calls, so a folder
			// already copied for an earlier asset in the same export is skipped. The caller owns
			// the list and must pass the same instance for the whole export.
			if (!addedFolders.contains(srcFolder.getAbsolutePath())) {

				// The false argument is passed on to FileHandler.copyFolder for every level, from
				// the top namespace folder down to the asset folder itself.
				fileHandler.copyFolder(srcFolder, targetFolder, false);
				// pay attention to our directory under the root in order to
				// reduce the amount of time we copy files in order to generate
				// the package
				addedFolders.add(srcFolder.getAbsolutePath());

			}
		}
	}

	/**
	 * This method deletes the ACL information for given folder in memory
	 * 
	 * @param nodeName
	 *            node name whose ACLs needs to be deleted
	 */
	private static void deleteACLs(String nodeName) {
		// Null is passed for all four ACL kinds (map, browse, read and write) so that none of them
		// stays set for the node.
		ACLManager.setAclGroup(nodeName, null);
		ACLManager.setBrowseAclGroup(nodeName, null);
		ACLManager.setReadAclGroup(nodeName, null);
		ACLManager.setWriteAclGroup(nodeName, null);
	}

	/**
	 * This method removes ACL information for the composite and each of its
	 * components and saves the ACL files.
	 * 
	 * @param compositeConfig
	 *            composite that needs to have their ACLs removed
	 * @throws ServiceException
	 */
	public static void clearACLs(CompositeConfig compositeConfig)
			throws ServiceException {
		// The composite is cleared by its name, while each component is cleared by its display
		// name.
		deleteACLs(compositeConfig.getName());

		List<ComponentConfig> components = compositeConfig.getComponents();

		for (ComponentConfig component : components) {
			deleteACLs(component.getDisplayName());
		}

		Resources res = Server.getResources();

		try {
			// The in-memory changes only persist once these four server-level files are written.
			// An IOException on any save stops the remaining saves and is rethrown as a
			// ServiceException.
			ACLManager.saveAclMap(new File(res.getConfigDir(),
					"aclmap_sm.cnf"));
			ACLManager.saveBrowseAcl(new File(res.getConfigDir(),
					"acllist.cnf"));
			ACLManager.saveReadAcl(new File(res.getConfigDir(),
					"aclread.cnf"));
			ACLManager.saveWriteAcl(new File(res.getConfigDir(),
					"aclwrite.cnf"));
		} catch (IOException ex) {
			throw new ServiceException(ex);
		}
	}

	/**
	 * This method extracts any ACL information that has been configured for the
	 * package and applies them if there is ACL information to be applied. The
	 * applied rules are saved to the server's ACL configuration files and the
	 * package level ACL files are deleted.
	 * 
	 * @param packageName
	 *            The name of the package that has been deployed.
	 * @throws ServiceException
	 */
	public static void applyACLs(String packageName) throws ServiceException {
		try {
			Resources res = Server.getResources();
			File config = res.getPackageConfigDir(packageName);

			// A missing package config directory means there is nothing to apply, and the method
			// returns without touching any ACL files.
			if (config.exists()) {

				File aclmap = new File(config, "aclmap_pkg.cnf");

				// Each of the four package files is handled on its own: entries are applied, the
				// matching server file is saved, and only then is the package file deleted. A file
				// that is absent leaves that ACL kind untouched.
				if (aclmap.exists()) {

					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					// Properties keys are Objects; the double cast is needed to treat them as
					// Strings, which they are when the data came from load().
					Set<String> keys = (Set<String>) (Set) props.keySet();

					for (String nodename : keys) {
						ACLManager.setAclGroup(nodename, props.getProperty(nodename));
					}

					ACLManager.saveAclMap(new File(res.getConfigDir(),
							"aclmap_sm.cnf"));
					// The package file is deleted after the save, so running the method again does
					// not reapply the same entries.
					aclmap.delete();

				}

				aclmap = new File(config, "browsemap_pkg.cnf");

				if (aclmap.exists()) {

					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();

					for (String nodename : keys) {
						ACLManager.setBrowseAclGroup(nodename,
								props.getProperty(nodename));
					}

					ACLManager.saveBrowseAcl(new File(res.getConfigDir(),
							"acllist.cnf"));
					aclmap.delete();

				}

				aclmap = new File(config, "readmap_pkg.cnf");

				if (aclmap.exists()) {

					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();

					for (String nodename : keys) {
						ACLManager.setReadAclGroup(nodename,
								props.getProperty(nodename));
					}

					ACLManager.saveReadAcl(new File(res.getConfigDir(),
							"aclread.cnf"));
					aclmap.delete();

				}

				aclmap = new File(config, "writemap_pkg.cnf");

				if (aclmap.exists()) {

					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();

					for (String nodename : keys) {
						ACLManager.setWriteAclGroup(nodename,
								props.getProperty(nodename));
					}

					ACLManager.saveWriteAcl(new File(res.getConfigDir(),
							"aclwrite.cnf"));
					aclmap.delete();

				}

			}
		} catch (IOException ioe) {
			throw new ServiceException(ioe);
		}
	}

	/**
	 * This will resolve the value of a property that exists on both the
	 * Composite and the Component level. If the Component level value is left
	 * at the default ("none"), the Composite level value is used; otherwise
	 * the Component level value wins.
	 * 
	 * @param compositePropName
	 *            the name of the Composite level propery
	 * @param componentPropName
	 *            the name of the Component level property
	 * @param composite
	 *            the CompositeConfig
	 * @param component
	 *            the ComponentConfig
	 * @return the resolved property value
	 */
	public static String resolveCompositeComponentProperty(
			String compositePropName, String componentPropName,
			CompositeConfig composite, ComponentConfig component) {
		PropertyConfig compositeProp = composite
				.getProperty(compositePropName);
		PropertyConfig componentProp = component
				.getProperty(componentPropName);

		// if the component property is left at the default, fall back to the
		// composite level value
		if (componentProp != null
				&& "none".equalsIgnoreCase(componentProp
						.getValue())) {
			return compositeProp != null ? compositeProp.getValue()
					: "none";
		} else {
			return componentProp != null ? componentProp.getValue()
					: "none";
		}
	}

	/**
	 * This method takes a password handle and queries Integration Server to get
	 * the password back as a string.
	 * 
     * @param handle
     *           Password handle to retrieve the password.
     * @return
     *           Password in clear text
     * @throws PasswordManagerException
     *           Thrown if there is an exception retrieving the password.
	 */
	public static String retrievePasswordFromHandle(String handle) throws PasswordManagerException {
        	String plainStr = null;
		// A null result from the password manager is passed on as a null return value rather than
		// an error.
		WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
		if (secPw != null) {
			plainStr = secPw.toString();
		}
        	return plainStr;
    	}

	/**
	 * This will format the message for a specified key.
	 * 
	 * @param key
	 *            the key for a message in the properties file
	 * @return the message, or the key if it cannot find the message
	 *         property
	 */
	public static String formatMessage(String key) {
		return formatMessage(key, null);
	}

	/**
	 * This will format the message for a specified key with replacement values.
	 * 
	 * @param key
	 *            the key to the message property
	 * @param args
	 *            the array of objects with the replacement values for the
	 *            message
	 * @return the formatted message, or the key if it cannot find the message
	 *         property
	 */
	public static String formatMessage(String key, Object[] args) {
		String msg = null;

		try {
			// A missing key is not an error: the key text itself is used as the message, and it is
			// still formatted when args are given.
			msg = _bundle.getString(key);
			if (msg == null) {
				return key;
			}
		} catch (MissingResourceException mre) {
			msg = key;
		}

		// Without args the pattern is returned as stored, so any {n} placeholders and doubled
		// quotes are left unformatted.
		if (args == null) {
			return msg;
		}

		MessageFormat format = new MessageFormat(msg);
		StringBuffer formattedMsg = new StringBuffer();
		format.format(args, formattedMsg, null);
		return formattedMsg.toString();
	}

	/** The message for a key with one replacement value. */
	public static String formatMessage(String key, Object arg) {
		return formatMessage(key, new Object[] { arg });
	}

	/**
	 * This method returns the relative file name for given child file with
	 * respect to given parent directory i.e. child file's absolute file name
	 * minus the parent file's absolute file name.
	 * 
	 * @param parentDir
	 *            parent directory in which child file is located
	 * @param childFile
	 *            file
	 * @return relative file name
	 */
	public static String getRelativeFileName(File parentDir, File childFile) {
		String parentName = parentDir.getAbsolutePath();
		String childName = childFile.getAbsolutePath();
		if (childName.startsWith(parentName)) {
			// The extra character skipped after the parent path is the separator. This assumes the
			// child lies below the parent; a child equal to the parent path would throw an index
			// exception.
			return childName.substring(parentName.length() + 1);
		}
		// A child outside the parent is returned as its absolute path.
		return childName;
	}

	/**
	 * This method returns all the files in a directory which are of format
	 * *.xml
	 * 
	 * @param folder
	 *            the directory for which the filenames are needed
	 * @return an array of type String[] for the xml files.
	 */
	public static String[] listXMLFilesInFolder(File folder) {
		if (folder != null && folder.isDirectory()) {
			// Only regular files whose names end in ".xml", in any case, are accepted;
			// subdirectories are left out.
			String[] xmlFiles = folder.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File tempFile = new File(dir, name);
					if (tempFile.isFile()
							&& name
									.toLowerCase()
									.endsWith(".xml")) {
						return true;
					} else {
						return false;
					}
				}
			});
			// File.list returns null on an I/O error; an empty array is returned instead so
			// callers can always loop over the result.
			if (xmlFiles == null) {
				xmlFiles = new String[] {};
			}
			return xmlFiles;
		} else {
			return new String[] {};
		}
	}

	/**
	 * return the <code>InputStream</code> for the key. The <code>keyObject</code>
	 * which is retrieved by passing <code>key</code> in <code>iData</code> can
	 * be either <code>XOPObject</code>, String or byte[].
	 * 
	 * Here is how the <code>InputStream</code> is created for each type of 
	 * object.
	 * 
	 *    XOPObject : Call <code>XOPObject.getInputStream()</code>
	 *    String    : First base64 decode the string and create 
	 *                ByteArrayInputStream.
	 *    byte[]    : Create ByteArrayInputStream from  byte[]
	 * 
	 * @param iData
	 * @param key
	 * @throws IOException	
	 * @return InputStream or null when the value for the key is null or it is
	 * 		   not one of the expected type.
	 */
	public static InputStream getInputStream(IData iData, String key)
			throws IOException {
		InputStream inStream = null;
		Object keyObject = IDataUtil.get(iData.getCursor(), key);
		if (keyObject instanceof XOPObject) {
			inStream = ((XOPObject) keyObject).getInputStream();
		} else if (keyObject != null && keyObject instanceof String) {
			// A String value is taken to be Base64 text and is decoded before being wrapped. A
			// value of any other type gives null.
			inStream = new ByteArrayInputStream(Base64.decode(((String) keyObject).getBytes()));
		} else if (keyObject != null && keyObject instanceof byte[]) {
			inStream = new ByteArrayInputStream((byte[])keyObject);
		}		
		return inStream;
	}

	/**
	 * Stores whether the asset exists in the asset's IData under "exists".
	 * 
	 * @param asset
	 * @param exists
	 */
	public static void addPropertyForCheckIfAssetExists(IData asset, boolean exists) {
		// The flag is stored as the text "true" or "false", not as a Boolean object.
		IDataUtil.put(asset.getCursor(),
					  "exists",
					  Boolean.toString(exists));
	}
	
	/**
	 * Builds the path of an asset based on its type.
	 * 
	 * @param implementationType
	 * @param compositeName
	 * @return
	 */
	private static String[] getPathForTheAsset (String implementationType, String compositeName){
		String[] path = null;
		
		// Runtime assets are placed under "isconfiguration"; the package itself under "ispackage";
		// any other asset under "ispackage" and then its package node, for example
		// "ISPackage.MyPkg".
		if(DeployerUtils.isRuntimeAsset(implementationType)) {
			path = new String[] { "isconfiguration" };
		} else if ("ispackage".equals(implementationType)) {
			path = new String[] { "ispackage" };
		} else {
			path = new String[] { "ispackage", 
								  formRuntimeComponentName("ISPackage", compositeName) };
		}
		return path;
	}
	
	/**
	 * Create idata for get references service to invoke on the asset.
	 * 
	 * @param id
	 * @param name
	 * @param implementationType
	 * @param compositeName
	 * @param compositeType
	 * @param parentId
	 * @return
	 */
	public static IData createGetReferencesIData(String id, String name, 
			String implementationType, String compositeName, 
			String compositeType, String parentId) {
		IData row = null;
		
		String[] path =  getPathForTheAsset(implementationType, compositeName);
		
		row = IDataFactory.create(new Object[][] {
			{ "type", implementationType },
			{ "id", id },
			{ "name", name },
			{ "parentId", parentId},
			{ "compositeName", compositeName },
			{ "compositeType", compositeType },
			{ "path", path } });

		return row;
	}
	
	
	/**
	 * Creates a row describing an asset for the asset listing.
	 * 
	 * @param assetId
	 * @param assetName
	 * @param assetType
	 * @param compositeName
	 * @param compositeType
	 * @param hasChildren
	 * @param parentId
	 * @param constructPath
	 *            whether to build the asset path or use an empty one
	 * @return
	 */
	public static IData createRowForListAssets(String assetId, String assetName,
			String assetType, String compositeName, 
			String compositeType, boolean hasChildren, String parentId, 
			boolean constructPath) {

		IData row = null;
		String[] path = null;
		
		if (constructPath) {
			path =  getPathForTheAsset(assetType, compositeName);
		} else {
			// An empty path array rather than null, so the "path" entry is always present in the
			// row.
			path = new String [0];
		}
		
		row = IDataFactory.create(new Object[][] {
				{ "type", assetType },
				{ "id", assetId },
				{ "name", assetName },
				{ "path", path },
				{ "parentId", parentId},
				{ "hasChildren", Boolean.toString(hasChildren) },
				{ "compositeName", compositeName },
				{ "compositeType", compositeType } });

		return row;
	}
	
	/**
	 * Same as the full form with constructPath set to true, so the path is always built from the
	 * asset type.
	 */
	public static IData createRowForListAssets(String assetId, String assetName,
			String assetType, String compositeName, 
			String compositeType, boolean hasChildren, String parentId) {
		return DeployerUtils.createRowForListAssets(
				 assetId,  assetName,
				 assetType,  compositeName, 
				 compositeType,  hasChildren, parentId, true);
	}
}
