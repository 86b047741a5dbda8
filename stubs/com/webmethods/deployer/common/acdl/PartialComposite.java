package com.webmethods.deployer.common.acdl;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Stand-in for the deployer's partial composite: builds, from a full deployment descriptor
 * and its binary, a descriptor and binary holding only the selected assets.
 */
public interface PartialComposite {

	boolean createPartialComposite(File fullAcdl, File fullBinary, List<String> selectedAssets) throws AcdlException;

	boolean createPartialComposite(InputStream acdlStream, InputStream zipStream, List<String> selectedAssets)
			throws AcdlException;

	File getPartialAcdl();

	File getPartialBinary();

	List<AcdlReportMessage> getReportMessages();
}
