/*
 * Handles a file-polling listener port on top of PortHelper. It records design references to the
 * processing and cleanup services and a user reference to the run user. It also extracts and
 * substitutes the directory, cluster, run-user and NFS settings after the common ones, and keys
 * the port by its file name filter and monitored directory.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.processors.UsersDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

public class FilePollingPortHelper extends PortHelper{

	public FilePollingPortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#addReferences()
	 */
	@Override
	public void addReferences() {
		String processingService = data.getNonEmptyString("processingService");
		// Only non-null, non-empty values become references; the same check applies to the cleanup
		// service and the run user.
		if (processingService != null && processingService.length() > 0) {
			componentConfig.addReference(processingService,
					DeployerUtils.formComponentName(processingService),
					processingService, "design");
		}
		String cleanupService = data.getNonEmptyString("cleanUpService");
		if (cleanupService != null && cleanupService.length() > 0) {
			componentConfig.addReference(cleanupService,
					DeployerUtils.formComponentName(cleanupService),
					cleanupService, "design");
		}
		String user = data.getNonEmptyString("runUser");
		if (user != null && user.length() > 0) {
			UsersDeployerImpl.addUserReference(componentConfig, user);
		}

	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#extractParameters()
	 */
	@Override
	public void extractParameters() {
		super.extractParameters();
		extractParameter("monitorDir");
		extractParameter("workDir");
		extractParameter("completionDir");
		extractParameter("errorDir");
		extractParameter("clusterEnabled");
		extractParameter("runUser");
		extractParameter("NFSDirectories");

	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.helpers.PortHelper#substituteParameters()
	 */
	@Override
	public void substituteParameters() {
		super.substituteParameters();
		substituteParameter("monitorDir");
		substituteParameter("workDir", true);
		substituteParameter("completionDir", true);
		substituteParameter("errorDir", true);
		substituteParameter("clusterEnabled", false, true);		
		substituteParameter("runUser");
		substituteParameter("NFSDirectories", false, true);		
	}
	@Override
	public String getKey() {
		// The filter is read straight from the port data, while the monitored directory goes
		// through getValueFromComponentOrData.
		return ListenerKeyGenerator.getFilePollingPortKey(data.getNonEmptyString("fileNameFilter"), getValueFromComponentOrData("monitorDir"));
	}

}
