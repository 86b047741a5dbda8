/*
 * Empty MemData subclass whose create and newInstance both return a new instance, giving the
 * records built by FileDeploymentRepositoryConfig.getIData this class as their type.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.data.IData;
import com.wm.util.data.MemData;

public class FileDeploymentRepositoryConfigData extends MemData {

	private static final long serialVersionUID = 1L;

	public FileDeploymentRepositoryConfigData() {		
	}

	public static IData create(){
		return new FileDeploymentRepositoryConfigData();
	}
	
	public MemData newInstance() {
		return new FileDeploymentRepositoryConfigData();
	}

}
