/*
 * Copies configuration files of the selected layered products from the source installation's
 * packages into the matching packages of the destination. migrate turns the input flags into a
 * product list. retrieveFiles looks up each product's configFiles in layered-products.cnf under
 * the destination's migrate directory. copyFilesToDestination then copies what was found and
 * records messages and MigrationEvents. The product-to-files map is the only state passed between
 * these steps.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles migration of configuration files related to layered products.
 */
public class LayeredProductsMigrator extends MigrationBase
{
	/**
	 * Key under the root of layered-products.cnf whose child record holds one entry per product
	 * name.
	 */
	public static final String MIGRATE_LAYERED_PRODUCTS_PARAM = "layeredProducts";

	@Override
	public void migrate(IData inputData) throws Exception
	{
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		// Package directories come from both installations, but the product listing is read from
		// the destination's migrate directory.
		File srcDir = DirectoryProvider.getPackageDir(new File(installationData.getSrcDir()));
		File migrateDir = DirectoryProvider.getMigrateDir(new File(installationData.getDestDir()));
		File destDir = DirectoryProvider.getPackageDir(new File(installationData.getDestDir()));

		// Each input key is a product name and its value a string flag; only values that parse as
		// "true" (case-insensitively, with null giving false) select the product.
		IDataCursor cursor = inputData.getCursor();

		List<String> selectedList = new ArrayList<String>();
		while (cursor.next())
		{
			if (Boolean.parseBoolean((String)cursor.getValue()))
				selectedList.add(cursor.getKey());
		}

		if (selectedList.isEmpty())
			return;

		// retrieve the files only for the selected products
		Map<String, List<File>> selectedProductFileMap = retrieveFiles(selectedList, srcDir, migrateDir);

		copyFilesToDestination(selectedProductFileMap, srcDir, destDir);
	}

	/**
	 * Builds a map from product name to the existing source files to copy; a product with no
	 * matching file gets no map entry, so copyFilesToDestination never sees it. Any failure,
	 * including a missing listing file, is rethrown as a MigrationException wrapping the cause.
	 */
	private Map<String, List<File>> retrieveFiles(List<String> selectedList, File srcDir, File migrateDir) throws MigrationException
	{
		Map<String, List<File>> productFileMap = new HashMap<String, List<File>>();
		try
		{
			File productListingFile = new File(migrateDir, "layered-products.cnf");
			IDataXMLCoder coder = new IDataXMLCoder();

			/*
			 * Pass false to the useOIDs.
			 */
			coder.setUseOIDs(false);
			IData root = coder.readFromFile(productListingFile);
			IDataMap rootMap = new IDataMap(root);

			IData productData = rootMap.getAsIData(MIGRATE_LAYERED_PRODUCTS_PARAM);
			IDataMap productDataMap = new IDataMap(productData);

			for (String productName : selectedList)
			{
				IData fileData = productDataMap.getAsIData(productName);
				IDataMap fileDataMap = new IDataMap(fileData);

				// every product should have the list of the config files
				// configFiles list should contain the list of all config files to be copied
				String[] files = fileDataMap.getAsStringArray("configFiles");
				for (String fileName : files)
				{
					if (fileName.startsWith("regex"))
					{
						retrieveRegExFiles(productFileMap, srcDir, productName, fileName);
					}
					else
					{
						// Plain entries are resolved inside the product's own source folder, e.g.
						// "config/x.cnf" for product WmX becomes srcDir/WmX/config/x.cnf, and are
						// kept only if that file exists.
						File file = new File(new File(srcDir, productName), fileName);
						if (file.exists())
						{
							List<File> fileList = productFileMap.get(productName);
							if (fileList == null || fileList.isEmpty())
							{
								fileList = new ArrayList<File>();
								productFileMap.put(productName, fileList);
							}

							fileList.add(file);
						}
					}
				}
			}
			return productFileMap;
		}
		catch (Exception ex)
		{
			throw new MigrationException(ex);
		}
	}

	/**
	 * For each product with files, copies them to the same relative path inside the destination
	 * package of that name, logging begin, per-file and finish messages. A failed file adds an
	 * error event; if the user declines to continue, the method returns at once and no later file
	 * or product is handled.
	 */
	private void copyFilesToDestination(Map<String, List<File>> selectedProductFileMap, File srcDir, File destDir)
	{
		String migratorName = migratorBean.getName();
		Set<String> productNames = selectedProductFileMap.keySet();

		File destFile = null;
		// for every product, copy the files to its corresponding package in the target
		for (String name : productNames)
		{
			// if the destination package does not exist, we cannot copy the file to it
			File destProductDir = new File(destDir, name);
			// A product whose package is absent in the destination is skipped without any message.
			if (!destProductDir.exists())
				continue;

			String description = MigrationUtil.formatMessage(name);
			MigrationUtil.recordMessage("\n");
			MigrationUtil.recordMessage("layeredProductMigrationBeginMsg", description);

			List<File> selectedFiles = selectedProductFileMap.get(name);
			for (File srcFile : selectedFiles)
			{
				// The path relative to the product's source folder is reused under the destination
				// folder, so subfolders are kept.
				String relativeFileName = MigrationUtil.getRelativeFileName(new File(srcDir, name), srcFile);
				destFile = new File(destProductDir, relativeFileName);
				try
				{
					MigrationUtil.backup(srcFile, destFile);
				}
				catch (Throwable ex)
				{
					MigrationEvent event = new MigrationEvent(migratorName, description + "-" + relativeFileName,
						MigrationUtil.formatMessage("layeredProductMigrationErrMsg", new Object[] { description, relativeFileName,
							ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
					MigrationApp.addMigrationEvent(event);

					MigrationUtil.recordError("layeredProductMigrationErrMsg", new Object[] { description, relativeFileName, ex.getLocalizedMessage() }, ex);

					// check if the user wants to continue
					boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
					if (!continueOnError)
					{
						return;
					}
				}

				MigrationUtil.recordMessage("layeredProductFileMigrationSuccessful", relativeFileName);
			}

			// record the success event
			MigrationUtil.recordMessage("layeredProductMigrationSuccessMsg", description);
			MigrationEvent event = new MigrationEvent(migratorName, description, MigrationUtil.formatMessage(
					"layeredProductMigrationSuccessMsg", description));
			MigrationApp.addMigrationEvent(event);
		}
	}

	/**
	 * Adds every file under srcDir/productName whose absolute path, with backslashes turned into
	 * slashes, fully matches the entry once "regex:" is removed; the slash conversion lets one
	 * pattern fit both Windows and Unix paths.
	 */
	@SuppressWarnings("unchecked")
	private void retrieveRegExFiles(Map<String, List<File>> selectedFileMap, File srcDir, String productName, String copyFileName)
	{
		FileUtil util = new FileUtil();

		// get all the files in the "from" package.
		Hashtable allFiles = util.getDirectoryContents(new File(srcDir, productName));
		// The listing maps to File arrays; a null table or null array adds nothing.
		if (allFiles == null)
			return;
		Pattern p = Pattern.compile(copyFileName.replace("regex:", ""));
		Iterator iter = allFiles.values().iterator();

		while (iter.hasNext())
		{
			File[] arrOfFiles = (File[])iter.next();
			if (arrOfFiles == null)
				continue;
			for (int i = 0; i < arrOfFiles.length; i++)
			{
				String fileName = arrOfFiles[i].getAbsolutePath();
				fileName = fileName.replace("\\", "/");
				Matcher m = p.matcher(fileName);

				// check for the matching file
				if (m.matches())
				{
					List<File> selectedFiles = selectedFileMap.get(productName);
					if (selectedFiles == null || selectedFiles.isEmpty())
					{
						selectedFiles = new ArrayList<File>();
						selectedFileMap.put(productName, selectedFiles);
					}

					selectedFiles.add(arrOfFiles[i]);
				}
			}
		}
	}

}
