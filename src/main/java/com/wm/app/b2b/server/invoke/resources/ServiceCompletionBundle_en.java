package com.wm.app.b2b.server.invoke.resources;

/**
 * English resource bundle.
 * 
 */
public class ServiceCompletionBundle_en extends ServiceCompletionBundle {
}
