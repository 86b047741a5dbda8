package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;

/**
 * This provider class provides the repository writer instance to write into the repository.
 */

public class DeploymentRepositoryProvider {
	
	/**
	 * Generates the instance of DeploymentRepositoryWriter based on the configuration.
	 */	
	public static DeploymentRepositoryWriter getDeploymentRepositoryWriter() {

		// The build.output.dir system property overrides the default relative folder, which is
		// resolved against the working directory.
		String deployLocation = System.getProperty("build.output.dir","replicate/deployer");
		return getDeploymentRepositoryWriter(deployLocation);
	}
	
	/**
	 * Generates the instance of DeploymentRepositoryWriter at specified directory.
	 * @param dir directory where repository needs to be held.
	 * @return DeploymentRepositoryWriter file reference
	 */		
	private static DeploymentRepositoryWriter getDeploymentRepositoryWriter(String dir) {
		
		FileDeploymentRepositoryConfig repositoryConfig = new FileDeploymentRepositoryConfig(dir);		
		return new FileDeploymentRepositoryWriter(repositoryConfig);
	}
	
}
