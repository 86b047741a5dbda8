package com.wm.app.b2b.server.ns.resources;

/**
 * English bundle; uses the messages of the default bundle.
 */
public class NSLockManagerBundle_en extends NSLockManagerBundle 
{

}
