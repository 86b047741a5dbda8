package com.wm.app.b2b.server.jca.resources;

/**
 * Provides default messages for the Connection Manager
 */
public class WmConnectionBundle_en extends WmConnectionBundle
{

}
