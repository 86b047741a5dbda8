package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

public class QuiescePortMigrator extends MigrationBase {
	private String QUIESCE_CONFIG_CNF = "config" + File.separator
			+ "quiesce.cnf";
	private boolean listenerMigrated = false;

	@Override
	public void migrate(IData inputData) throws Exception {
		String s = "THIS IS TO SHOW IT CAME TO THIS Quiesce Migrate CLASS3";

		String sourceDir = MigrationApp.getUserFeedbackProvider()
				.getInstallationData().getSrcDir();
		String destDir = MigrationApp.getUserFeedbackProvider()
				.getInstallationData().getDestDir();

		IDataXMLCoder idataXMLCoder = new IDataXMLCoder();

		IData quiesceConfigIData;
		File quiesceConfigFile = new File(sourceDir, QUIESCE_CONFIG_CNF);

		MigrationUtil.recordMessage("Migrating Quiesece.cnf");

		if (!quiesceConfigFile.exists()) {
			MigrationUtil.recordMessage("SourceQuiesceCNFMissing");
			return;
		} else { // File found, fetch the value of key port from the config.

			quiesceConfigIData = idataXMLCoder.readFromFile(quiesceConfigFile);
			IDataCursor cursor = quiesceConfigIData.getCursor();

			String port = IDataUtil.getString(cursor, "quiesceport");
			String portPackage = IDataUtil.getString(cursor, "package");

			// Do not migrate the config if quiesce cnf value is set to none.
			if (port == null || portPackage == null) {
				MigrationUtil.recordMessage("SourceQuiesceCNFSetToNone");
				return;
			}

			// check if the ports are migrated
			listenerMigrated = checkPackageListnersMigration(portPackage);

			if (listenerMigrated == false) {
				MigrationUtil.recordMessage("RequiredListenersNotMigrated");
				return;
			} else {
				// fetch the port alias from listeners.cnf of WmRoot or
				// WmPublic.
				String portAlias = fetchPortAlias(port, portPackage, destDir);

				if (portAlias != null) {
					// write the dest quiesce.cnf
					writeDestQuiesceCNF(portAlias, destDir);
				} else {
					MigrationUtil.recordMessage("QuiescePortAliasIsNull");
					return;
				}

			}

		}
	}

	// To check if the package on which the quiesce port is set has been
	// migrated.
	// If not, then we cannot migrate the setting of quiesce port.
	// Also check if the listeners migration failed.

	private boolean checkPackageListnersMigration(String portPackage) {

		List<MigrationEvent> migrationEvents = MigrationApp
				.getMigrationEvents();
		Boolean listenersMigrated = false;

		for (int i = 0; i < migrationEvents.size(); i++) {

			String migratorsName = migrationEvents.get(i).getMigratorName();
			String resourceName = migrationEvents.get(i).getResourceName();

			if ((migratorsName.equalsIgnoreCase("ConfigMigrator"))
					&& (resourceName.contains(portPackage))
					&& (resourceName.contains("config" + File.separator
							+ "listeners.cnf"))) {
				listenersMigrated = true;
				break;
			}

		}
		return listenersMigrated;
	}

	private void writeDestQuiesceCNF(String portAlias, String destDir)
			throws IOException {
		String migratorName = migratorBean.getName();
		IDataXMLCoder xmlcoder = new IDataXMLCoder();
		IData destQuiesceIData;
		destQuiesceIData = IDataFactory.create();

		// The existing destination quiesce.cnf is backed up before it is replaced.
		MigrationUtil.backup(new File(destDir + File.separator
				+ QUIESCE_CONFIG_CNF));
		// Create and fill data for destination quiesce.cnf
		IDataUtil.put(destQuiesceIData.getCursor(), "portAlias", portAlias);

		// write dest quiesce.cnf
		xmlcoder.writeToFile(new File(destDir + File.separator
				+ QUIESCE_CONFIG_CNF), destQuiesceIData);

		MigrationEvent event = new MigrationEvent(migratorName,
				"quiesce.cnf", "QuiescePortMigrated", true);

		MigrationApp.addMigrationEvent(event);
	}

	/**
	 * Reads the destination listeners.cnf of WmRoot or WmPublic and returns the portAlias of the
	 * listener whose key equals the source port, or null. For any other package an empty Values is
	 * used, so the alias is null.
	 */
	private String fetchPortAlias(String port, String portPackage,
			String destDir) throws IOException {

		Values packageListenerValues = new Values();
		XMLCoder xmlcoder = new XMLCoder();

		String wmRootListener = "packages" + File.separator + "WmRoot"
				+ File.separator + "config" + File.separator + "listeners.cnf";
		String wmPublicListener = "packages" + File.separator + "WmPublic"
				+ File.separator + "config" + File.separator + "listeners.cnf";

		// read either WmRoot listeners.cnf or WmPublic listeners.cnf

		if (portPackage.equals("WmRoot")) {
			packageListenerValues = xmlcoder.readFromFile(new File(
					destDir + File.separator + wmRootListener));
		} else if (portPackage.equals("WmPublic")) {
			packageListenerValues = xmlcoder.readFromFile(new File(
					destDir + File.separator + wmPublicListener));
		}

		Values listenerValues = packageListenerValues.getValues("listeners");

		String portAlias = null;

		// no listeners found for the package
		if (listenerValues == null) {
			return portAlias;
		}

		Enumeration<Values> e = listenerValues.elements();
		Values props;
		while (e.hasMoreElements()) {
			props = e.nextElement();
			String key = props.getString("key");
			if (port.equals(key)) {
				portAlias = props.getString("portAlias");
				break;
			}
		}
		return portAlias;
	}
}
