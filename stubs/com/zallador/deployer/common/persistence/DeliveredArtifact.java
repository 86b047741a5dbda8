package com.zallador.deployer.common.persistence;

import java.io.File;
import java.io.InputStream;

/**
 * Stand-in for the deployer's delivered artifact: the descriptor (ACDL) and the binary of
 * an asset delivered to the server for a deployment. The location is the directory it is
 * persisted in, null before it is persisted.
 */
public class DeliveredArtifact {

	private final InputStream acdl;
	private final InputStream binary;
	private final File location;

	public DeliveredArtifact(InputStream acdl, InputStream binary, File location) {
		this.acdl = acdl;
		this.binary = binary;
		this.location = location;
	}

	public InputStream getAcdl() {
		return acdl;
	}

	public InputStream getBinary() {
		return binary;
	}

	public File getLocation() {
		return location;
	}
}
