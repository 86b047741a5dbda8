/*
 * Exports deployment assets from an Integration Server installation using offline initialisation
 * of users, ACLs and the keystore. main calls init, which may rewrite the package list, home
 * directory and runtime flag from a source-directory layout. It then calls export, which reads
 * those system properties, builds Resources and chooses design-time export, runtime export or
 * both. Design-time export zips each listed package and writes it with its ACDL stream through the
 * repository writer. Runtime export opens the keystore and runs DeployerProcessor extraction.
 * Every step reports through a shared list of AcdlReportMessage that main prints and turns into an
 * exit code.
 */
package com.wm.app.b2b.server.deployer;

import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.processors.AbstractKeystoreAliasDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.processors.DesignTimeAssetsDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.util.FileUtil;
import com.wm.util.FileUtil.TemporaryOutputStream;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Only export creates an instance, one per call, so the per-instance state below lasts for a
 * single export.
 */
public class SolutionAssembler {
	private Map<String, String> commonProperties;
	private DeploymentRepositoryWriter writer;
	/**
	 * Defaults to true; init clears it when the source layout has no config directory, and
	 * exportRuntimeAssets then skips everything after the password initialisation.
	 */
	private static boolean generateRuntimeAssets = true;
	/**
	 * Set once users and ACLs have been initialised, so a second export call in the same JVM does
	 * not initialise them again.
	 */
	private static boolean isInitialized;

	/**
	 * In "all" mode both export methods call initOutboundPasswordAdministrator, so this flag makes
	 * the second call a no-op after a successful first one.
	 */
	private boolean outboundPasswordAdministratorInitialized;

	private SolutionAssembler() {
		this.commonProperties = DeployerDataGenerator.getCommonProperties();
		this.writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
	}

	/**
	 * In project-dir mode an existing is.acdl.config.dir path wins over the resources config dir.
	 * Otherwise the resources dir is used, and the property is consulted only when that dir does
	 * not exist. For example, outside project mode with the resources dir missing and the property
	 * blank, the missing dir is still returned, which is why callers check exists().
	 */
	public static File getConfigDir() {
		File configDirFile = null;
		if (Boolean.getBoolean("watt.server.from.source.project.dir")) {
			String configDir = System.getProperty("is.acdl.config.dir");
			if (configDir == null || configDir.trim().length() == 0) {
				configDirFile = Server.getResources().getConfigDir();
			} else {
				if (new File(configDir).exists()) {
					configDirFile = new File(configDir);
				} else {
					configDirFile = Server.getResources().getConfigDir();
				}
			}
		} else {
			configDirFile = Server.getResources().getConfigDir();
			if (!configDirFile.exists()) {
				String configDir = System.getProperty("is.acdl.config.dir");
				if (configDir == null || configDir.trim().length() == 0) {
					configDirFile = Server.getResources().getConfigDir();
				} else {
					if (new File(configDir).exists()) {
						configDirFile = new File(configDir);
					}
				}
			}
		}
		return configDirFile;
	}

	/**
	 * Runs only when passman.cnf is present. A failure is reported as a WARNING, not an ERROR, and
	 * leaves the flag false, so a later call tries again.
	 */
	private void initOutboundPasswordAdministrator(List<AcdlReportMessage> messages) {
		File configDir = getConfigDir();
		File passmanCnf = new File(configDir, "passman.cnf");
		if (!outboundPasswordAdministratorInitialized && passmanCnf.exists()) {
			try {
				OutboundPasswordAdministrator.initWithAbsolutePathnames(configDir);
				outboundPasswordAdministratorInitialized = true;
			} catch (Exception ex) {
				messages.add(new AcdlReportMessage(MessageType.WARNING,
						DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", ex}), "ispackage",
						"ispackage", ex));
			}
		}
	}

	private List<AcdlReportMessage> exportDesignTimeAssets() {

		List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();

		File configDir = getConfigDir();

		initOutboundPasswordAdministrator(messages);

		// Must run before PackageManager.getPackage is used in the loop below.
		PackageManager.init(true);

		File endpointsDir = new File(configDir, "endpoints");
		// The endpoint manager is started only when an endpoints directory exists; a failure is
		// recorded as an ERROR, but the package export still proceeds.
		if (endpointsDir.exists()) {
			try {
				WSEndpointManagerFacade.initializeEndpointManager(configDir, true);
			} catch (ServerException e) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						DeployerUtils.formatMessage("deployerExportErr", new Object[]{"ispackage", e}), "ispackage",
						"ispackage", e));
			}
		}

		String packages = System.getProperty("watt.server.deployer.packages");
		String deployVersion = commonProperties.get("BuildVersion");
		if (packages != null) {
			// StringTokenizer skips empty tokens, so "A,,B" yields A and B, but spaces are kept as
			// part of a name.
			StringTokenizer tokens = new StringTokenizer(packages, ",");
			FileUtil fileUtil = new FileUtil();
			messages.add(new AcdlReportMessage(MessageType.MESSAGE,
					DeployerUtils.formatMessage("startReadPackages", new Object[]{packages}), "ispackage", "ispackage"));
			while (tokens.hasMoreTokens()) {
				String packageName = tokens.nextToken();
				messages.add(new AcdlReportMessage(MessageType.MESSAGE,
						DeployerUtils.formatMessage("startReadPackage", new Object[]{packageName}), "ispackage", "ispackage"));
				com.wm.app.b2b.server.Package pkgobj = PackageManager.getPackage(packageName);
				if (pkgobj != null) {
					File pkgdir = pkgobj.getStore().getPackageDir();
					File workDir = null;
					try {
						File manifestFile = new File(pkgdir, "manifest.v3");
						File backupManifestFile = new File(pkgdir, "manifest.bak");
						// Creates the manifest entries from manifest.v3 or its backup and then a
						// release manifest in the package dir, before the manifest is read back
						// for the ACDL stream.
						Values values = DesignTimeAssetsDeployerImpl.createManifestEntries(packageName, "full",
								manifestFile, backupManifestFile, commonProperties);
						File relManifestFile = PackageReleaseManager.createReleaseManifest(values, packageName,
								pkgdir);
						Values manifestEntries = DesignTimeAssetsDeployerImpl.readManifest(manifestFile, backupManifestFile);
						TemporaryOutputStream scaStream = DeployerDataGenerator.createPackageACDLAsStream(packageName,
								commonProperties, messages, manifestEntries);
						workDir = DeployerUtils.getWorkDir();
						TemporaryOutputStream zipStream = fileUtil.createZipStream(pkgdir, null, null, null, workDir);
						// The zip of the whole package dir and the ACDL stream are stored under
						// the build version and package name.
						writer.write(zipStream, scaStream, deployVersion, packageName);
						// These removals happen only after a successful write; if an earlier step
						// throws, control goes to the catch and they are skipped.
						relManifestFile.delete();
						deleteAclMapFiles(pkgdir);
						messages.add(new AcdlReportMessage(MessageType.MESSAGE,
								DeployerUtils.formatMessage("completeWritePackage", new Object[]{packageName}),
								"ispackage", "ispackage"));
					} catch (Exception ex) {
						// A failure is caught per package, so the remaining packages in the list
						// are still exported.
						messages.add(new AcdlReportMessage(MessageType.ERROR,
								DeployerUtils.formatMessage("deployerExportErr", new Object[]{packageName, ex}), packageName,
								"ispackage", ex));
					} finally {
						// workDir is still null when the failure happened before getWorkDir, so
						// nothing is removed in that case.
						if (workDir != null) {
							try {
								FileUtil.rmDir(workDir);
							} catch (IOException ioex) {
								// cleanup failures are ignored
							}
						}
					}
				} else {
					// An unknown package name is reported as a plain MESSAGE, so it does not make
					// main exit with 1.
					messages.add(new AcdlReportMessage(MessageType.MESSAGE,
							DeployerUtils.formatMessage("notAPackage", new Object[]{packageName}), "ispackage", "ispackage"));
				}
			}
			messages.add(new AcdlReportMessage(MessageType.MESSAGE,
					DeployerUtils.formatMessage("doneWithPackages", new Object[0]), "ispackage", "ispackage"));
		}
		return messages;
	}

	private List<AcdlReportMessage> exportRuntimeAssets() {

		List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();

		File serverDir = Server.getHomeDir();

		initOutboundPasswordAdministrator(messages);
		// TODO check if isset throws an exception if db dir not there

		File configDir = getConfigDir();

		// With no config dir or with runtime assets disabled, the result holds at most the
		// password-administrator warning.
		if (configDir.exists() && generateRuntimeAssets) {

			// derby home defaults to the db dir under the server home unless IS.derby.system.home is set
			String dbRoot = serverDir.getAbsolutePath() + File.separatorChar + "db";
			// With a server home of /opt/is and no IS.derby.system.home set, derby.system.home
			// becomes /opt/is/db.
			System.setProperty("derby.system.home", System.getProperty("IS.derby.system.home", dbRoot));

			// Initiate keystore offline for exporting security artifacts
			try {
				// A keystore failure is recorded as an ERROR, but extraction is still attempted
				// afterwards.
				AbstractKeystoreAliasDeployerImpl.initKeystoreOffline(serverDir.getAbsolutePath());
			} catch (Exception ex) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex}), "isconfiguration",
						"isconfiguration", ex));
			}

			DeployerProcessor processor = new DeployerProcessor();

			File workDir = DeployerUtils.getWorkDir(Server.getPkgDeployerDir());
			try {
				// The list returned by extract is appended to the local list, so entries added above
				// this point stay part of the result when extract returns normally.
				messages.addAll(processor.extract(serverDir.getAbsolutePath(), workDir.getAbsolutePath(), commonProperties));
			} catch (DeployerException dex) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration",
								dex}),
						"isconfiguration", "isconfiguration", dex));
			}
		}
		return messages;
	}

	/**
	 * The properties are set before the Resources object is built. Each setProperty that reads
	 * back its own property keeps any value the caller supplied and fills in a default only when
	 * it is unset.
	 */
	public static List<AcdlReportMessage> export() {

		String isHomeDir = System.getProperty("watt.server.homeDir", ".");

		// TODO properties/checks as for properties for classes-now?
		// TODO rtl local package config copied?
		// TODO update document with required system properties

		System.setProperty("watt.server.ns.lockingMode", "none");
		System.setProperty("watt.server.service.lazyEval", "true");
		// Unset gives "1"; a caller value such as 4 is kept.
		System.setProperty("watt.server.package.parallel.threads", System.getProperty("watt.server.package.parallel.threads", "1"));

		// watt.server.homeDir may already have been replaced by init with the parent of the passed
		// directory.
		Resources res = new Resources(isHomeDir, false);
		Server.setResources(res);

		// TODO Any other checks done by server required?
		Server.checkProperties();

		String exportType = System.getProperty("watt.server.deployer.exportType", "all");

		System.setProperty("IS.useRootDir", System.getProperty("IS.useRootDir", "true"));

		SolutionAssembler assembler = new SolutionAssembler();
		List<AcdlReportMessage> messages = null;

		File configDir = getConfigDir();
		if (configDir.exists()) {
			if (!isInitialized) {
				try {
					// A failure here is only printed; ACLs are still initialised and the flag is
					// still set.
					UserManager.initOffline(new File(configDir, "users.cnf"));
				} catch (Throwable t) {
					t.printStackTrace();
				}
				ACLManager.init(configDir, true);
				isInitialized = true;
			}
		}
		// Only "design", "run" and "all" are matched, and the comparison is case-sensitive; any
		// other type is reported as an error.
		if ("design".equals(exportType)) {
			messages = assembler.exportDesignTimeAssets();
		} else if ("run".equals(exportType)) {
			messages = assembler.exportRuntimeAssets();
		} else if ("all".equals(exportType)) {
			// Design-time messages come first, and the runtime messages are appended to the same
			// ArrayList.
			messages = assembler.exportDesignTimeAssets();
			messages.addAll(assembler.exportRuntimeAssets());
		} else {
			// An unsupported type yields a single ERROR, so main exits with 1.
			messages = new ArrayList<AcdlReportMessage>();
			messages.add(new AcdlReportMessage(MessageType.ERROR,
					DeployerUtils.formatMessage("assetTypeNotSupported", new Object[]{exportType})));
		}
		return messages;
	}

	private static File[] getDirs(File rootDir) {
		// Keeps only subdirectories; File.listFiles returns null when rootDir is not a readable
		// directory, which callers must handle.
		File[] dirs = rootDir.listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				File newFile = new File(d, name);
				if (newFile.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		return dirs;
	}

	/**
	 * Rewrites system properties from the layout of watt.server.homeDir before export reads them;
	 * when neither source flag is set it changes nothing.
	 */
	private static void init() {
		String packageFilter = null;
		String passedHomeDir = System.getProperty("watt.server.homeDir", ".");
		File f = new File(passedHomeDir);
		// TODO need to check if useRootDir is true/false here

		if (Boolean.getBoolean("watt.server.from.source.dir")) {
			File[] dirs = getDirs(f);
			StringBuffer buffer = new StringBuffer();
			boolean foundConfig = false;
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					String packageName = dirs[i].getName();
					// Example: a home with WmRoot, Bar, config and packages (holding WmX and Foo)
					// gives the names Foo, Bar and config in listFiles order, and a trailing comma
					// is stripped afterwards. Because it is neither Wm-prefixed nor "packages",
					// config is itself listed as a package.
					if (packageName.startsWith("Wm") || "packages".equals(packageName)) {
						if ("packages".equals(packageName)) {
							// Setting this to false here survives export, which only defaults
							// IS.useRootDir to true when it is unset.
							System.setProperty("IS.useRootDir", "false");
							File packageDir = dirs[i];
							File[] packages = getDirs(packageDir);
							for (File packageFile : packages) {
								String name = packageFile.getName();
								if (name.startsWith("Wm")) {
									continue;
								}
								buffer.append(packageFile.getName());
								buffer.append(",");
							}
						}
					} else {
						buffer.append(dirs[i].getName());
						buffer.append(",");
					}
					if ("config".equals(packageName)) {
						foundConfig = true;
					}
				}
			}
			packageFilter = buffer.toString();
			// An empty buffer leaves an empty package list, which export tokenizes to no packages.
			if (packageFilter.toString().endsWith(",")) {
				packageFilter = packageFilter.substring(0, packageFilter.length() - 1);
			}
			// without a config dir, runtime assets are not generated
			if (!foundConfig) {
				generateRuntimeAssets = false;
			}
			System.setProperty("watt.server.deployer.packages", packageFilter);

		} else if (Boolean.getBoolean("watt.server.from.source.project.dir")) {
			// Example: /src/MyPkg yields package "MyPkg", home dir /src and runtime assets off.
			// For "." getParentFile() is null, so the home dir stays as passed.
			packageFilter = f.getName();
			String newHomeDir = f.getParentFile() != null ? f.getParentFile().getAbsolutePath() : passedHomeDir;
			System.setProperty("watt.server.homeDir", newHomeDir);
			System.setProperty("watt.server.deployer.packages", packageFilter);
			if (!"config".equals(packageFilter)) {
				generateRuntimeAssets = false;
			}
		}
	}

	/**
	 * Missing files are ignored, and the result of each delete is not checked.
	 */
	public static void deleteAclMapFiles(File pkgdir) {
		File confDir = new File(pkgdir, "config");
		if (confDir.exists()) {
			deleteFile(new File(confDir, "aclmap_pkg.cnf"));
			deleteFile(new File(confDir, "browsemap_pkg.cnf"));
			deleteFile(new File(confDir, "readmap_pkg.cnf"));
			deleteFile(new File(confDir, "writemap_pkg.cnf"));
		}
	}

	private static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	public static void main(String[] args) {

		// Stays 0 unless some message is an ERROR; WARNING and MESSAGE entries do not change it.
		int returnCode = 0;
		init();
		List<AcdlReportMessage> messages = export();

		for (AcdlReportMessage message : messages) {
			System.out.println(message.toString());
			if (message.getMessageType().equals(MessageType.ERROR))
				returnCode = 1;
		}

		System.exit(returnCode);
	}
}
