package com.wm.app.b2b.server;

/**
 * interface for specifying classloader listeners which get notifications on
 * classloader reset
 * 
 * 
 */

public interface ServerClassLoaderListener {

  // determines whether the listener is defunct or not
  boolean isDefunct();

  // called before listeners are made defunct
  void preReset(String pkgName, boolean keepDynamicServices) throws Exception;

  // called after listeners are reinstantiated with the new classloader
  void postReset(String pkgName, boolean keepDynamicServices) throws Exception;

  // called after listeners are reinstantiated with the new classloader
  void postReset(String pkgName) throws Exception;

  // called before listeners are made defunct
  void preReset(String pkgName) throws Exception;

  // called before "list" is updated to include the pkg name
  void preAddPackage(String pkgName) throws Exception;

  // called after "list" is updated to include the pkg name
  void postAddPackage(String pkgName) throws Exception;

  // called before "list" is updated to not include the pkg name
  void preDeletePackage(String pkgName) throws Exception;

  // called after "list" is updated to not include the pkg name
  void postDeletePackage(String pkgName) throws Exception;
}
