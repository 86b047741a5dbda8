package com.wm.app.b2b.server.migrate.util;

import java.io.File;

/**
 * Directories of a server installation, given its server directory. The server directory is
 * either the product directory itself (IntegrationServer) or, in a multi-instance layout, an
 * instance directory IntegrationServer/instances/NAME; the product directory lies in the
 * installation root next to the shared common directory.
 */
public class DirectoryProvider {

	private static final String INSTANCES = "instances";

	/**
	 * True when the server directory is an instance of a multi-instance layout.
	 */
	public static boolean isMultiInstanceLayout(File isDir) {
		// The path is made absolute first, so a relative "instances/default" or even "default"
		// still has a parent to test.
		File parent = isDir.getAbsoluteFile().getParentFile();
		// The test looks only at the parent's name: /opt/IS/instances/default is an instance,
		// /opt/IS is not.
		return parent != null && INSTANCES.equals(parent.getName());
	}

	/**
	 * The product directory: two levels above an instance, else the server directory itself.
	 */
	public static File getISRootDir(File isDir) {
		if (isMultiInstanceLayout(isDir)) {
			// /opt/IS/instances/default gives /opt/IS.
			return isDir.getAbsoluteFile().getParentFile().getParentFile();
		}
		// Returned as given, so a relative server directory stays relative.
		return isDir;
	}

	/**
	 * The installation root that holds the product directory.
	 */
	public static File getInstallRootDir(File isDir) {
		File root = getISRootDir(isDir).getAbsoluteFile().getParentFile();
		// Falls back to the product directory when it has no parent, such as a filesystem root.
		return root != null ? root : getISRootDir(isDir);
	}

	public static File getInstancesDir(File isDir) {
		return new File(getISRootDir(isDir), INSTANCES);
	}

	public static File getCommonConfDir(File isDir) {
		return new File(new File(getInstallRootDir(isDir), "common"), "conf");
	}

	public static File getConfigDir(File isDir) {
		return new File(isDir, "config");
	}

	public static File getPackageDir(File isDir) {
		return new File(isDir, "packages");
	}

	public static File getDBEmbeddedDir(File isDir) {
		return new File(new File(isDir, "db"), "embedded");
	}

	public static File getCustomJarDir(File isDir) {
		return new File(new File(new File(isDir, "lib"), "jars"), "custom");
	}

	public static File getJDBCDir(File isDir) {
		return new File(getConfigDir(isDir), "jdbc");
	}

	public static File getJDBCDriverDir(File isDir) {
		return new File(getJDBCDir(isDir), "driver");
	}

	public static File getJDBCPoolDir(File isDir) {
		return new File(getJDBCDir(isDir), "pool");
	}

	public static File getJDBCFunctionDir(File isDir) {
		return new File(getJDBCDir(isDir), "function");
	}

	public static File getJDBCPropertiesDir(File isDir) {
		return new File(getJDBCDir(isDir), "properties");
	}

	/**
	 * The migration tool's directory of the product (bin/migrate), with its listings such as
	 * configs.cnf.
	 */
	public static File getMigrateDir(File isDir) {
		// This is built from the product directory, so every instance shares one migrate
		// directory.
		return new File(new File(getISRootDir(isDir), "bin"), "migrate");
	}
}
