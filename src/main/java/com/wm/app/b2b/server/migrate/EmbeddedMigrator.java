/*
 * Copies the source installation's embedded database directory into the destination, then runs the
 * embedded database's CDC integration against the destination's db folder. migrate acts only when
 * the migrateEmbeddedDb flag is set and the source directory exists. Unless the installation is an
 * over-install, any existing target database is first renamed aside with a timestamp suffix and
 * the source is copied in. Copy and integration failures are recorded as failed migration events
 * and rethrown as MigrationException, and isCopiedFromSrc reports whether the copy happened.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EmbeddedMigrator extends MigrationBase {	
	
	/* Component Name */
	private static final String COMPONENT_NAME = "Embedded Database";

	private File _srcDir;
	private File _targetDir;
	private BufferedReader _reader;

	/* Constants related to passing params */
	public static final String SRC_DIR_PARAM = "srcDir";
	public static final String TARGET_DIR_PARAM = "targetDir";
	public static final String MIGRATE_DATABASE_PARAM = "migrateEmbeddedDb";

	/**
	 * Set only after a successful copy in migrate; it stays false for over-installs and when no
	 * copy is attempted.
	 */
	private boolean copiedFromSrc = false;
	
	/**
	 * Stores the given directories and reader; migrate itself takes its directories from the
	 * installation data.
	 */
	public EmbeddedMigrator(String srcDir, String targetDir, BufferedReader reader) {		
		_srcDir = new File(srcDir);
		_targetDir = new File(targetDir);
		_reader = reader;
	}

	public EmbeddedMigrator() {
	}
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getJDBCAlias() {
		return null;
	}
	
	/**
	 * Renames the directory by appending a 14-digit yyyyMMddHHmmss timestamp straight onto its
	 * path, with no separator, so the copy can use the original name. A missing directory is left
	 * alone.
	 */
	public static void backupEmbeddedDatabase(File embeddedDir) {
		if (embeddedDir.exists()) {
			String oldSuffix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			embeddedDir.renameTo(new File(embeddedDir.getPath() + oldSuffix));
		}
	}

	public void migrate(IData data) throws MigrationException {
		boolean migrateEmbeddedDb = IDataUtil.getBoolean(data.getCursor(), MIGRATE_DATABASE_PARAM);
		if (!migrateEmbeddedDb) {
			MigrationUtil.recordMessage("embMigrationNoMigrationPerformed");
			return;
		}
		
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String srcDir = installationData.getSrcDir();
		String targetDir = installationData.getDestDir();
		File srcEmbeddedDir = DirectoryProvider.getDBEmbeddedDir(new File(srcDir));
		File targetEmbeddedDir = DirectoryProvider.getDBEmbeddedDir(new File(targetDir));
		
		MigrationUtil.recordMessage("embMigrationStartingMigration", srcEmbeddedDir.getAbsolutePath());
		
		String migratorName = migratorBean.getName();
		
		if (srcEmbeddedDir.exists()) {
			// For an over-install the source copy is skipped, and the database already in the
			// target is used for the integration step.
			boolean copySrc = !installationData.isOverInstall(); 
			if (copySrc) {
				backupEmbeddedDatabase(targetEmbeddedDir);
				try {
					FileUtil.copyTo(srcEmbeddedDir, targetEmbeddedDir);
					copiedFromSrc = true;
				} catch (IOException ex) {
					MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationErrDuringEmbMigration"), false, ex.getLocalizedMessage(), ex);
					MigrationApp.addMigrationEvent(event);
					throw new MigrationException(ex);
				}					
			}
			
			File destISDir = new File(targetDir);
			String dbRoot = destISDir.getAbsolutePath() + File.separatorChar + "db";
			// derby.system.home is a JVM-wide property; it is set to <target>/db before the
			// integration call and stays set afterwards.
			System.setProperty("derby.system.home", dbRoot);
			try {
				EmbeddedDBCreator.handleIntegrationWithCDC();
			} catch (Exception ex) {
				MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationErrDuringEmbMigration"), false, ex.getLocalizedMessage(), ex);
				MigrationApp.addMigrationEvent(event);
				throw new MigrationException(ex);
			}		
			
			MigrationUtil.recordMessage("embMigrationSuccessfulMigration");
			
			MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationSuccessfulMigration"));
			MigrationApp.addMigrationEvent(event);			
		} else {
			MigrationUtil.recordMessage("embMigrationEmbeddedDatabaseDoesNotExist", srcEmbeddedDir.getAbsolutePath());			
			MigrationUtil.recordMessage("embMigrationNoMigrationPerformed");
		}
	}
	
	public boolean isCopiedFromSrc() {
		return copiedFromSrc;
	}
	
	public static void main(String[] args) throws Exception {
		String srcISDir = "c:\\temp\\src";
		String targetISDir = "c:\\temp\\target";
		
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		
		EmbeddedMigrator migrator = new EmbeddedMigrator(srcISDir, targetISDir, input);
		migrator.migrate(new Values());
	}
}
