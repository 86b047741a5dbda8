/*
 * Copies whole package directories from the source installation into the destination's package
 * directory, driven by the migratePackages choice in the input. A "none" choice returns at once
 * and an over-install only records a message. Otherwise the list is either every package reported
 * by MigrationUtil or the keys of the packages record, and each is copied with timestamps kept.
 * Every copy adds a success or failure MigrationEvent, and a failure asks the user whether to
 * continue.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles migration of packages from source to the target IS installation.
 */
public class PackageMigrator extends MigrationBase
{
	/**
	 * Input key holding the none/all/individual choice, interpreted by the MigrationUtil isNone,
	 * isAll and isIndividual checks.
	 */
	public static final String MIGRATE_PACKAGES_PARAM = "migratePackages";
	/**
	 * Input key of a record whose keys name the packages to migrate for the individual choice; its
	 * values are not read.
	 */
	public static final String PACKAGES_PARAM = "packages";

	@Override
	public void migrate(IData inputData) throws MigrationException
	{
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String choice = IDataUtil.getString(inputData.getCursor(), MIGRATE_PACKAGES_PARAM);
		if (MigrationUtil.isNone(choice))
		{
			return;
		}

		// if it is over installation, then no package migration.
		if (installationData.isOverInstall())
		{
			MigrationUtil.recordMessage("pkgMigrationNoPackageMigrationForOverInstall");
		}
		else
		{
			String srcDir = installationData.getSrcDir();
			String destDir = installationData.getDestDir();

			// determines the packages to migrate from the source IS.
			File srcISDir = new File(srcDir);
			File destISDir = new File(destDir);
			File srcPackageDir = DirectoryProvider.getPackageDir(srcISDir);
			File destPackageDir = DirectoryProvider.getPackageDir(destISDir);

			List<File> packages = null;

			// build the list of packages to be migrated.
			if (MigrationUtil.isAll(choice))
			{
				MigrationUtil.recordMessage("pkgMigrationAllSelected");
				packages = MigrationUtil.getListOfPackages(srcISDir);
			}
			else if (MigrationUtil.isIndividual(choice))
			{
				MigrationUtil.recordMessage("pkgMigrationIndividualSelected");
				IData packagesIData = IDataUtil.getIData(inputData.getCursor(), PACKAGES_PARAM);
				packages = new ArrayList<File>();

				IDataCursor cursor = packagesIData.getCursor();
				while (cursor.next())
				{
					String packageName = cursor.getKey();
					// Each name is resolved under the source package directory, e.g. "MyPkg"
					// becomes srcPackageDir/MyPkg.
					packages.add(new File(srcPackageDir, packageName));
				}
			}

			File destPackage = null;
			String migratorName = migratorBean.getName();
			if (packages.size() == 0)
			{
				MigrationUtil.recordMessage("pkgMigrationNoPackagesToMigrate");
			}
			else
			{
				for (File srcPackage : packages)
				{
					// The destination keeps the source folder name, so an existing package of that
					// name in the destination is the copy target.
					destPackage = new File(destPackageDir, srcPackage.getName());

					try
					{
						MigrationUtil.recordMessage("\n");
						MigrationUtil.recordMessage("pkgMigrationStart", srcPackage.getName());
						FileUtil.copyPreservingTimestamp(srcPackage, destPackage);
						MigrationUtil.recordMessage("pkgMigrationSuccessful", srcPackage.getName());

						MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(),
							MigrationUtil.formatMessage("pkgMigrationSuccessful", srcPackage.getName()));
						MigrationApp.addMigrationEvent(event);
					}
					catch (Throwable ex)
					{
						MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(),
							MigrationUtil.formatMessage("pkgMigrationErrDuringPkgMigration", new Object[] { srcPackage.getName(), ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
						MigrationApp.addMigrationEvent(event);

						MigrationUtil.recordError("pkgMigrationErrDuringPkgMigration", new Object[] { srcPackage.getName(), ex.getLocalizedMessage() }, ex);

						// check if the user wants to continue
						boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
						// Declining stops the loop, so later packages in the list are not copied;
						// accepting moves on to the next one.
						if (!continueOnError)
						{
							return;
						}
					}
				}
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		File f = new File("c:\\temp");
		new File(f, "jdbc/driver");

		File packagesFile = new File("c:\\temp\\packagesExceptions.cnf");
		List<String> packages = MigrationUtil.getExceptionPackages(packagesFile);
		System.out.println("*** Packages... " + packages);
	}
}
