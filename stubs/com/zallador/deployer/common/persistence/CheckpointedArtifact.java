package com.zallador.deployer.common.persistence;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the deployer's checkpointed artifact: the state of an asset saved before a
 * deployment so that it can be rolled back. A missing artifact records that the asset did
 * not exist, and has no content. The location is the file it is persisted in, null before
 * it is persisted.
 */
public class CheckpointedArtifact {

	private final String id;
	private final String artifactType;
	private final boolean missingArtifact;
	private final InputStream content;
	private final File location;

	public CheckpointedArtifact(String id, String artifactType, boolean missingArtifact, InputStream content,
			File location) {
		this.id = id;
		this.artifactType = artifactType;
		this.missingArtifact = missingArtifact;
		this.content = content;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public String getArtifactType() {
		return artifactType;
	}

	public boolean isMissingArtifact() {
		return missingArtifact;
	}

	public InputStream getContent() {
		return content;
	}

	public File getLocation() {
		return location;
	}
}
