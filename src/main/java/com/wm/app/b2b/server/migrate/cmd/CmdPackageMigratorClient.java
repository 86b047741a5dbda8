/*
 * Asks whether to migrate all, none or individual packages, and in individual mode prompts for
 * each package found in the source directory. getIData writes the choice under "migratePackages"
 * and, for individual only, a nested "packages" record. setIData reads both back.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CmdPackageMigratorClient extends CmdAbstractMigratorClient {
	/**
	 * Stays "All" until gatherData or setIData changes it.
	 */
	private String migrationChoice = "All";
	/**
	 * Null until gatherData runs or setIData sees a "packages" key. confirmData reads it in
	 * individual mode.
	 */
	private List<String> packages;

	public void confirmData() {
		if (MigrationUtil.isAll(migrationChoice)) {
			displayMessage("pkgMigrationAllSelectedConfirm");
		} else if (MigrationUtil.isNone(migrationChoice)) {
			displayMessage("pkgMigrationNoneSelectedConfirm");
		} else {
			displayMessage("pkgMigrationIndividualSelecteConfirm");
			for (String packageName : packages) {
				displayMessage(packageName);
			}
		}

	}

	public void gatherData() throws MigrationException {
		try {
			// Cleared on each call, so earlier answers do not carry over.
			packages = new ArrayList<>();
			migrationChoice = MigrationUtil
					.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdPkgMigrationPromptMigratePackages")); //$NON-NLS-1$

			if (MigrationUtil.isIndividual(migrationChoice)) {
				InstallationData installationData = MigrationApp.getUserFeedbackProvider()
						.getInstallationData();
				File srcDir = new File(installationData.getSrcDir());
				List<File> packageFiles = MigrationUtil.getListOfPackages(srcDir);
				for (File individualPackage : packageFiles) {
					boolean migratePackage = MigrationUtil.promptForYesOrNo(MigrationUtil
							.formatMessage("cmdPkgMigrationPromptMigratePackage", individualPackage.getName())); //$NON-NLS-1$

					// Declined packages are dropped, not recorded.
					if (migratePackage)
						packages.add(individualPackage.getName());
				}
			}
		} catch (IOException ex) {
			throw new MigrationException(ex);
		}
	}

	public IData getIData() {
		Values values = new Values();

		values.put("migratePackages", String.valueOf(migrationChoice));
		if (MigrationUtil.isIndividual(migrationChoice)) {
			Values packagesValues = new Values();
			for (String packageName : packages) {
				// Each name is stored as both key and value, and setIData collects only the
				// values.
				packagesValues.put(packageName, packageName);
			}
			values.put("packages", packagesValues);
		}
		return values;
	}

	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();
			if (key.equals("migratePackages")) {
				migrationChoice = value.toString();
			} else if (key.equals("packages")) {
				// Replaced only when a "packages" key is present. Otherwise the earlier list is
				// kept.
				packages = new ArrayList<>();
				IData packagesData = (IData) value;
				IDataCursor packagesCursor = packagesData.getCursor();
				while (packagesCursor.next()) {
					Object tempObj = packagesCursor.getValue();
					// Null values are skipped.
					if (tempObj != null) {
						packages.add(tempObj.toString());
					}
				}
			}
		}
		cursor.destroy();
	}

	/**
	 * Any choice other than none counts as selected, including individual with no packages picked.
	 */
	public boolean isSelected() {
		if (MigrationUtil.isNone(migrationChoice)) {
			return false;
		}
		return true;
	}

}
