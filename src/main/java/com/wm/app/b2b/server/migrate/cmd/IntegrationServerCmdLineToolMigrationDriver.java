package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line driver that can migrate from and to a multi-instance layout, where each instance
 * lives under an "instances" directory.
 */
public class IntegrationServerCmdLineToolMigrationDriver extends CmdLineToolMigrationDriver {

	private static final String LOGS_DIR = "logs";
	private static final String LIB_DIR = "lib";

	public IntegrationServerCmdLineToolMigrationDriver(String[] args) throws MigrationException {
		super(args);
	}

	protected IntegrationServerCmdLineToolMigrationDriver(String srcDir, String srcVersion, String destDir, String destVersion)
			throws MigrationException {
		super(srcDir, srcVersion, destDir, destVersion, false);
	}

	/** Returns a list of the instances given the instances directory */
	private static List<String> getInstances(File instancesDir) {
		// return all sub directories under given instances directory excluding logs and lib
		String[] instances = instancesDir.list((File dir, String name) ->
			new File(dir, name).isDirectory() && !LOGS_DIR.equals(name) && !LIB_DIR.equals(name));
		return Arrays.asList(instances);
	}
	
	/** Returns true if source is in multi instance layout */
	private static boolean isMultiInstanceLayout(String rootDir) {
		boolean isMultiInstanceLayout = false;
		File rootFile = new File(rootDir);
		File[] files = rootFile.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && "instances".equals(f.getName())) {
					isMultiInstanceLayout = true;
					break;
				}
			}
		}
		return isMultiInstanceLayout;
	}

	/**
	 * Gathers the instance name to migrate from. Uses the passed in instanceName when present and silent mode (can be null in non silent).
	 * Otherwise prompts the user for an instance name.
	 * @param instancesDir - The source instances directory
	 * @param instanceName - The instance name to check for existence
	 * @return instance name
	 * @throws MigrationException if no instance name is given in silent mode or if the given instance does not exist in silent mode
	 */
	protected String gatherSrcInstanceName(File instancesDir, String instanceName) throws MigrationException, IOException {
		String localInstanceName = instanceName;
		// In silent mode a name must be supplied and must exist; no prompting happens.
		if (instanceName == null && isSilentMigrate) {
			// Raise an exception if a source instance name was not provided on the command line in silent mode
			throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoInstanceNameSpecified"));
		}
		if (instanceName != null && isSilentMigrate) {
			// Raise an exception if source instance name provided on the command line does not exist
			File f = new File(instancesDir, instanceName);
			if (!f.exists()) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", instanceName));
			}
			return instanceName;
		}
		
		// prompt the user for an instance if not provided or not valid in non-silent mode
		List<String> instances = getInstances(instancesDir);
		// In interactive mode a supplied name is kept only if it matches a listed instance;
		// otherwise prompting repeats until one does.
		boolean continueForPrompt = (localInstanceName == null || !instances.contains(localInstanceName));
		while (continueForPrompt) {
			localInstanceName = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverInputSrcInstanceName", instances));
			if (!instances.contains(localInstanceName)) {
				MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", new Object[]{localInstanceName, instances}));
				continueForPrompt = true;
			}
			else {
				continueForPrompt = false;
			}
		}
		
		return localInstanceName;
	}

	/**
	 * Gathers the instance name to migrate to. Prompts the user for an instance name when instance name is not able to be obtained from the source environment
	 * @param instanceName - The instance name from the source multi instance environment
	 * @param isSrcMultiInstance - If source is multi instance
	 * @return instance name
	 * @throws MigrationException if no instance name is given in silent mode and the source is not multi instance
	 */
	protected String gatherDestInstanceName(String instanceName, boolean isSrcMultiInstance) throws MigrationException, IOException {
		// A name passed on the command line is reused for the destination, so source and
		// destination instances share a name.
		if (instanceName != null) {
			// return the given instance name from source multi instance environment
			return instanceName;
		}
		
		if (isSilentMigrate) {
			// Use default instance name when migration source is multi instance in silent mode, otherwise throw exception
			// when there is no given instance name
			if (isSrcMultiInstance) {
				return "default";
			} else {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", instanceName));
			}
		}
		
		// prompt the user for an instance name in non-silent mode
		boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		String instName;
		while(true) {
			instName = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverInputDestInstanceName"));
			if (InstanceNameUtil.isEmpty(instName)) {
				MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceName"));
			} else if (!isWindows) {
				return instName;
			} else if (InstanceNameUtil.isValidWindowsName(instName)) {
				return instName;
			} else {
				MigrationUtil.promptMessage(MigrationUtil.formatMessage("CMD_MIGRATION_DRIVER_INVALID_INSTANCE_NAME",instName));
			}
		}
	}

	/** Returns the directory to the product in the install directory */
	protected String getProductSrcDir(File installDir) {
		String dirInstall = installDir.getName();
		// Accepts either the install root or its IntegrationServer directory, matched
		// case-insensitively; for example "/opt/sag" becomes "/opt/sag/IntegrationServer".
		if (dirInstall.equalsIgnoreCase("IntegrationServer")) {
			// Return the same path if it points to IS directory
			return installDir.getAbsolutePath();
		}
		
		// have "IntegrationServer" as sub directory to returned path
		File productDir = new File(installDir, "IntegrationServer");
		return productDir.getAbsolutePath();
	}

	@Override
	protected String promptForSrcDir() throws IOException {
		return MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptInputInstallDir", this.productDataProvider.getAppName()));
	}

	public static void main(String[] args) throws MigrationException, IOException {
		IntegrationServerCmdLineToolMigrationDriver migrationDriver = null;
		try {
			migrationDriver = new IntegrationServerCmdLineToolMigrationDriver(args);

			String srcDir = System.getProperty("watt.migrate.srcDir");
			// If the configured source directory holds an IntegrationServer subdirectory, the
			// property is rewritten to point at that subdirectory before init reads it.
			if (!Strings.isEmpty(srcDir)) {
				File srcFolder = new File(srcDir, "IntegrationServer");
				if (srcFolder.exists()) {
					srcDir = srcFolder.getAbsolutePath();
					System.setProperty("watt.migrate.srcDir", srcDir);
				}
			}

			migrationDriver.init();
			
			// Gather migration source directory 
			srcDir = migrationDriver.gatherSrcDir();
			String srcVersion = migrationDriver.gatherSrcVersion(srcDir);
			
			// Gather instance name at the source directory
			String srcInstanceName = null;	
			boolean isSrcMultiInstance = false;		
			String passedInstanceName = migrationDriver.getCmdLineProcessor().getArgsKeyValue().get("-instanceName");
			// Layout is detected only by an "instances" directory directly under the source; the
			// source then narrows to the chosen instance.
			if (isMultiInstanceLayout(srcDir)) {
				// source is in multi instance layout
				File srcInstancesDir = new File(srcDir, "instances");
				srcInstanceName = migrationDriver.gatherSrcInstanceName(srcInstancesDir, passedInstanceName);
				srcDir = new File(srcInstancesDir, srcInstanceName).getPath();
				isSrcMultiInstance = true;
			}
			
			// Gather the destination directory, instances directory, and instance name
			String destDir = migrationDriver.gatherDestDir();
			String destVersion = migrationDriver.gatherDestVersion();
			destDir = migrationDriver.gatherDestDir(destDir);
			File destInstancesDir = new File(destDir, "instances");
			String destInstanceName = migrationDriver.gatherDestInstanceName(passedInstanceName, isSrcMultiInstance);
			destDir = new File(destInstancesDir, destInstanceName).getPath();
			
			// Perform the migration
			migrationDriver.processMigration(srcDir, destDir, srcVersion, destVersion, false);
			
			// exit depending on whether or not there was an unsuccessful event during migration
			if (migrationDriver.getUnsuccessfulEventCount() > 0) {
				System.exit(2);
			}

		} catch (Throwable ex) {
			MigrationUtil.recordError("cmdMigrationDriverErrorMsg", ex.getLocalizedMessage(), ex);
			System.exit(1);
		} finally {
			if (migrationDriver != null)
				migrationDriver.cleanup();
		}
	}

}
