/*
 * English-locale bundle that adds no overrides, so it serves the base bundle's messages, facility
 * code and component unchanged.
 */
package com.wm.app.b2b.server.digital.event.services.resources;

public class DigitalEventMessageBundle_en extends DigitalEventMessageBundle {}
