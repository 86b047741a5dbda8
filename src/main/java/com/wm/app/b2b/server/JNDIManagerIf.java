package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * JNDI Mgr Interface
 */

public interface JNDIManagerIf
{
	//--------------------------------------------------------------------------------- Initialization 
	
	/**
	 * This method must be called before this object may be used.
	 *
	 * @return True if init ok.
	 */
	public boolean initialize();


	/**
	 *	This method should be called before 
	 * 	releasing any reference to this manager object.
	 */
   	public void shutdown();

	
	/**
	 * Like the other members, valid only after initialize() returned true and before shutdown().
	 */
	public User getUser(String userName);
	
	/**
	 * Raw Enumeration: the element type is not declared, so callers cast each element.
	 */
	public Enumeration listUsers();
	
	public Group getGroup(String groupName);
	
	public Enumeration listGroups();
	
	public DirContext getDirContext();

	public Values getConfiguration();
	
	// Directory Connection Methods

	/**
	 *  Return a vector of group records where the group name matches the name filter.
	 *
	 * @param nameFilter Group name wildcard to search for
	 * @return Vector Vector of IData matching group name filter
	 */
	public Vector<IData> searchGroups(String nameFilter);
}
