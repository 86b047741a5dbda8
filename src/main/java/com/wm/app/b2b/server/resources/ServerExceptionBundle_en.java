/*
 * Adds no entries, so an English-locale lookup gets the inherited parent table unchanged.
 */
package com.wm.app.b2b.server.resources;

public class ServerExceptionBundle_en extends ServerExceptionBundle {
}
