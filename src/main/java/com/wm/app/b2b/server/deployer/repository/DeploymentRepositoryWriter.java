package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.util.FileUtil;

/**
 * This interface is to be implemented by different components responsible
 * to save different type of repository files into the appropriate location.
 */
public interface DeploymentRepositoryWriter {
	
	/**
	 * This method writes repository files into appropriate location.
	 * 
	 * @param zipFile Zip file containing the actual service implementation
	 * which will be deployed at runtime.
	 * @param descriptorFile Describes metadata of the service being deployed.
	 * @param virtualServerName Indicates the name of the virtual server on which
	 *  components deployed earlier took place.
	 * @param projectName The name of the SCA project.
	 * @throws DeployerException
	 */
    public void write(
    		FileUtil.TemporaryOutputStream zipFile, FileUtil.TemporaryOutputStream descriptorFile,
    	    String virtualServerName, String projectName) throws DeployerException;
}
