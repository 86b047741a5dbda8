/*
 * Lets a user pick which layered products to migrate and keeps the picks in productsSelectMap,
 * keyed TRUE for yes and FALSE for no. gatherData reads "layered-products.cnf" from the migrate
 * directory under the destination and asks about each product that exists in both installations.
 * confirmData lists the two groups. getIData flattens the map to name-to-"true"/"false" entries,
 * and setIData rebuilds it from such a record. Both gatherData and setIData replace the map first
 * and skip products missing on either side.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmdLayeredProductsMigratorClient extends CmdBasicMigratorClient {
	public static final String MIGRATE_LAYERED_PRODUCTS_PARAM = "layeredProducts"; //$NON-NLS-1$
	/**
	 * Holds at most two keys, TRUE and FALSE. A key is absent when no product got that answer, so
	 * readers must handle a null list.
	 */
	private Map<Boolean, List<String>> productsSelectMap = new HashMap<>();

	@Override
	public void gatherData() throws MigrationException {
		try {
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			String destDir = installationData.getDestDir();
			String srcDir = installationData.getSrcDir();
			// The listing file is read from the destination side, not the source.
			File migrateDir = DirectoryProvider.getMigrateDir(new File(destDir));
			//reset the map
			productsSelectMap = new HashMap<>();

			File productListingFile = new File(migrateDir, "layered-products.cnf"); //$NON-NLS-1$
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.setUseOIDs(false);
			IData root = coder.readFromFile(productListingFile);
			IDataMap rootMap = new IDataMap(root);
			// Each key of this nested record is taken as a product name and checked against the
			// package directories. Its value is never read.
			IData allProductsData = rootMap.getAsIData(MIGRATE_LAYERED_PRODUCTS_PARAM);
			IDataMap map = new IDataMap(allProductsData);
			Set<String> keys = map.keySet();
			boolean isMigrate = false;
			List<String> nameList = null;
			for(String key : keys) {
				// Products not installed in both the source and destination package directories
				// are neither prompted for nor recorded.
				if(!productExists(key, srcDir, destDir)) {
					continue;
				}
				// The key is passed through formatMessage to get its display text before it goes
				// into the prompt.
				isMigrate = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("layeredProductMigrationPrompt", MigrationUtil.formatMessage(key))); //$NON-NLS-1$
				if(isMigrate) {
					nameList = productsSelectMap.get(Boolean.TRUE);
					// A list is created the first time an answer of that kind is recorded.
					if(nameList == null || nameList.isEmpty()) {
						nameList = new ArrayList<>();
						productsSelectMap.put(Boolean.TRUE, nameList);
					}
					nameList.add(key);
				} else {
					nameList = productsSelectMap.get(Boolean.FALSE);
					if(nameList == null || nameList.isEmpty()) {
						nameList = new ArrayList<>();
						productsSelectMap.put(Boolean.FALSE, nameList);
					}
					nameList.add(key);
				}
			}
		} catch (IOException ex) {
			// Read failures of the listing file surface as MigrationException.
			throw new MigrationException(ex);
		}
	}

	@Override
	public void confirmData() {
		//show product to migrate
		List<String> selectedList = productsSelectMap.get(Boolean.TRUE);
		// Each heading is printed only when its group has at least one product.
		if(selectedList != null && !selectedList.isEmpty()) {
			displayMessage("layeredProductsConfirmSelected");
			for(String productName : selectedList) {
				displayMessage(MigrationUtil.formatMessage(productName));
			}
		}

		//show product not to migrate
		List<String> unselectedList = productsSelectMap.get(Boolean.FALSE);
		if(unselectedList != null && !unselectedList.isEmpty()) {
			displayMessage("layeredProductsConfirmNotSelected");
			for(String productName : unselectedList) {
				displayMessage(MigrationUtil.formatMessage(productName));
			}
		}
	}

	@Override
	public IData getIData() {
		IData root = IDataFactory.create();
		IDataMap rootMap = new IDataMap(root);

		Set<Map.Entry<Boolean, List<String>>> entries = productsSelectMap.entrySet();
		List<String> list;
		for(Map.Entry<Boolean, List<String>> entry : entries) {
			list = entry.getValue();
			for(String name : list) {
				// Each name becomes one entry whose value is the key's text. For example, A
				// accepted and B declined gives {A:"true", B:"false"}, in HashMap order.
				rootMap.put(name, entry.getKey().toString());
			}
		}
		return root;
	}

	@Override
	public void setIData(IData data) {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String destDir = installationData.getDestDir();
		String srcDir = installationData.getSrcDir();
		//reset the map
		productsSelectMap = new HashMap<>();

		IDataCursor cursor = data.getCursor();
		List<String> nameList = null;
		while(cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();
			if(!productExists(key, srcDir, destDir)) {
				continue;
			}
			// Values must be Strings, since the cast fails otherwise. parseBoolean treats only
			// "true", in any case, as yes, so "false", "yes" or null all land in the FALSE group.
			if(Boolean.parseBoolean((String)value)) {
				nameList = productsSelectMap.get(Boolean.TRUE);
				if(nameList == null || nameList.isEmpty()) {
					nameList = new ArrayList<>();
					productsSelectMap.put(Boolean.TRUE, nameList);
				}
				nameList.add(key);
			} else {
				nameList = productsSelectMap.get(Boolean.FALSE);
				if(nameList == null || nameList.isEmpty()) {
					nameList = new ArrayList<>();
					productsSelectMap.put(Boolean.FALSE, nameList);
				}
				nameList.add(key);
			}
		}
		cursor.destroy();
	}

	/**
	 * Returns true only when an entry with this name exists under the source package directory and
	 * also under the package directory of the destination IS root.
	 */
	private boolean productExists(String name, String srcDir, String destDir) {
		File packageSrcDir = DirectoryProvider.getPackageDir(new File(srcDir));
		File packagesDestDir = DirectoryProvider.getPackageDir(DirectoryProvider.getISRootDir(new File(destDir)));
		//check the existence at source
		if(!new File(packageSrcDir, name).exists()) {
			return false;
		}
		//check the existence at destination
		if(!new File(packagesDestDir, name).exists()) {
			return false;
		}
		return true;
	}
}
