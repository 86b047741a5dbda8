package com.wm.app.b2b.server.quiesce.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the quiesce mode reports: the display names of the asset types ("145.30" to "145.36")
 * and the messages the asset handlers put in their reports when the server enters or leaves
 * quiesce mode. Keys are "145.N", after the facility number.
 */
public class QuiesceModeMsgBundle extends B2BListResourceBundle {

    /**
     * Must match the "145." prefix of every key in contents.
     */
    private static final int FAC = 145;

    public int getFacility() {
        return FAC;
    }

    public String getProdComponent() {
        return "S";
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * "145.30" to "145.36" name the asset types. The numbered messages come in pairs or groups per
     * handler, for leaving and for entering quiesce mode. The "{0}" variants take one argument.
     */
    static final Object[][] contents = {
        {"145.30", "Port"},
        {"145.31", "Scheduled Task"},
        {"145.32", "JMS Connection Alias"},
        {"145.33", "Messaging Connection Alias"},
        {"145.34", "Guaranteed Delivery"},
        {"145.35", "Package"},
        {"145.36", "Cluster"},
        {"145.200", "Left the cluster and shut down the cache managers."},
        {"145.201", "Rejoined the cluster and started the cache managers."},
        {"145.202", "Could not rejoin the cluster or start the cache managers."},
        {"145.203", "Could not rejoin the cluster or start the cache managers: {0}"},
        {"145.204", "Shut down the cache managers."},
        {"145.205", "Started the cache managers."},
        {"145.206", "Could not start the cache managers."},
        {"145.207", "Could not start the cache managers: {0}"},
        {"145.501", "Disabled the packages."},
        {"145.512", "Enabled the packages."},
        {"145.613", "Disabled the ports other than the quiesce port."},
        {"145.616", "Enabled the ports."},
        {"145.703", "Suspended the scheduled tasks."},
        {"145.704", "Resumed the scheduled tasks."},
        {"145.800", "Disabled the connection aliases."},
        {"145.801", "Enabled the connection aliases."},
        {"145.903", "Stopped guaranteed delivery."},
        {"145.907", "Started guaranteed delivery."}
    };
}
