package com.wm.app.b2b.server.lic.resources;

/**
 * English license resource bundle.
 *
 */
public class LicBundle_en extends LicBundle {
}
