package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;

/**
 * Works on one configuration file while it is migrated: preProcess sees the destination file
 * before the source copy replaces it, postProcess then adjusts the copied file.
 */
public interface IWorker {

	/**
	 * destFile is still the destination's own file here, so anything to keep from it must be read
	 * now.
	 */
	public void preProcess(File destFile, IData inputs) throws MigrationException;

	public void postProcess(File destFile) throws MigrationException;
}
