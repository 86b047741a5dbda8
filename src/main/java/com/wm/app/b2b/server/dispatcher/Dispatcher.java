package com.wm.app.b2b.server.dispatcher;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;

/**
 * Settings shared by the publish-subscribe dispatchers: the document type of error notices and
 * whether published documents are validated against their document types.
 */
public class Dispatcher {

    /** The document type that error notices of triggers are published as. */
    public static final NSName ERROR_EVENT = NSName.create("pub.publish.notification:error");

    /** When published documents are validated: never, or each document (perDoc). */
    public enum VALIDATION { NEVER, PER_DOC }

    private Dispatcher() {
    }

    /** The setting of watt.server.publish.validateOnIS: "never" or "perDoc" (the default). */
    public static VALIDATION getValidationSetting() {
        String v = Config.getProperty("perDoc", "watt.server.publish.validateOnIS");
        if (v != null && v.trim().equalsIgnoreCase("never")) {
            return VALIDATION.NEVER;
        }
        return VALIDATION.PER_DOC;
    }
}
