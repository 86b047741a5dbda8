package com.wm.app.b2b.server.ns;

import java.util.List;

/**
 * Provides a way for an object in a package to specify that it contains
 * other persisted files.
 */
public interface HasPersistedFiles
{
	/**
	* Get a list of String filenames that are persisted underneath the object.
	*/
	public List getPersistedFiles();
}
