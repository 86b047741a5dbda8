/*
 * English variant that reuses the base bundle's message table unchanged.
 */
package com.wm.app.b2b.server.globalvariables.resources;

public class GlobalVariablesExceptionBundle_en extends GlobalVariablesExceptionBundle {

    public GlobalVariablesExceptionBundle_en() {
    }
}
