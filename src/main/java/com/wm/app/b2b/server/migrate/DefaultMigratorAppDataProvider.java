package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the migration tool needs to know of the product it migrates: its name, how to read an
 * installation's version, which directories are installations of it and the migrators.cnf that
 * lists its migrators.
 */
public abstract class DefaultMigratorAppDataProvider {

	/**
	 * Subclasses name the product; the display name falls back to this unless overridden.
	 */
	public abstract String getAppName();

	public String getAppDisplayName() {
		return getAppName();
	}

	/**
	 * The version of the installation in dir, or null when it cannot be read.
	 */
	public String getVersion(String dir) {
		// MigrationUtil.getVersion also throws when neither the server jar nor server.cnf yields a
		// version, so null covers "no version found" as well as read errors.
		try {
			return MigrationUtil.getVersion(dir);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The migrators.cnf of the product.
	 */
	public abstract InputStream getMigratorsConfig() throws MigrationException;

	/**
	 * A directory holding a server installation: it exists and has config and packages
	 * directories.
	 */
	public boolean isValidProductSrcDir(String path) {
		// Checked before new File, which cannot take null.
		if (path == null || path.length() == 0) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() && DirectoryProvider.getConfigDir(dir).isDirectory()
				&& DirectoryProvider.getPackageDir(dir).isDirectory();
	}
}
