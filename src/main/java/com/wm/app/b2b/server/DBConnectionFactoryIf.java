package com.wm.app.b2b.server;

import java.util.Properties;

/**
*  This interface is used to signify that the implementing class
*  is available to create DBConnection objects.
*
*/


public interface DBConnectionFactoryIf {

	
	/**
	* Initialize the factory.
	*/
	public boolean init();

	/**
	* getConnection gets a new DBConnection
	* @return DBConnection
	*/
	public DBConnection getConnection(String url, String user, String pwd, Object scope) ;

  	/**
  	 * Variant taking Properties; DBConnection's Properties constructor reads the "user" and
  	 * "password" entries.
  	 */
  	public DBConnection getConnection(String url, Properties props, Object scope) ;

}
