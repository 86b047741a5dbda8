/*
 * Holds a single repository root directory and converts it to and from an IData record under the
 * key "rootDir". main decodes an XML-coded file named test.dat and prints the directory it holds.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.Serializable;

public class FileDeploymentRepositoryConfig implements IDataCodable,
		Serializable {

	private static final long serialVersionUID = 1L;

	private String rootDir;

	/**
	 * If the record has no "rootDir" key, rootDir stays null.
	 */
	public FileDeploymentRepositoryConfig(IData iData) {
		setIData(iData);
	}

	public FileDeploymentRepositoryConfig(String rootDir) {
		this.rootDir = rootDir;
	}

	public void setIData(IData iData) {
		IDataCursor ic = iData.getCursor();
		while (ic.next()) {
			String key = ic.getKey();
			// toString is called on every entry's value, so a null value under any key throws.
			// When "rootDir" appears more than once, the last occurrence wins.
			String val = ic.getValue().toString();
			if ("rootDir".equals(key)) {
				this.setRootDir(val);
			}
		}
		ic.destroy();
	}

	public IData getIData() {
		// Builds the record as a FileDeploymentRepositoryConfigData and stores rootDir even when
		// it is null.
		IData iData = FileDeploymentRepositoryConfigData.create();
		IDataCursor ic = iData.getCursor();
		ic.insertAfter("rootDir", this.rootDir);
		ic.destroy();
		return iData;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	public static void main(String[] args) throws Exception{
		IDataXMLCoder xmlCoder = new IDataXMLCoder();
		xmlCoder.setUseOIDs(false);
		File f = new File("test.dat");
		IData iData = xmlCoder.readFromFile(f);
		FileDeploymentRepositoryConfig fileRepConfig = new FileDeploymentRepositoryConfig(iData);
		System.out.println(fileRepConfig.getRootDir());
		
	}

}
