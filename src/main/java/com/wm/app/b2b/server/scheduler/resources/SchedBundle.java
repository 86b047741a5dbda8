package com.wm.app.b2b.server.scheduler.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the scheduler, keyed by their numeric code as text.
 */
public class SchedBundle extends B2BListResourceBundle {

    /**
     * The bundle key for a numeric message code, for example 21 gives "21".
     */
    public static String getBundleCodeAsString(int code) {
        return String.valueOf(code);
    }

    @Override
    public String getProdComponent() {
        return "S";
    }

    @Override
    public int getFacility() {
        return 137;
    }

    @Override
    public Object[][] getContents() {
        // Returns the shared array itself, not a copy, so a change by a caller changes every later
        // lookup.
        return contents;
    }

    /**
     * Keys are the codes as text, as getBundleCodeAsString gives them; a code without a row here
     * has no message. {0} is filled from the message arguments.
     */
    static final Object[][] contents = {
        {"21", "Invalid scheduler database type: {0}."},
        {"22", "The scheduler database has not been initialized."},
        {"23", "Cannot get a connection for the scheduler from pool {0}."},
        {"24", "Dependency checking requires the dependency manager to be enabled."},
        {"25", "The scheduled service has unresolved dependencies: {0}."},
        {"26", "The user {0} who runs this task is disabled."},
        {"27", "The user {0} who runs this task does not exist."},
        {"28", "The task did not complete its last run on node {0}; its next run has been rescheduled."},
        {"29", "The scheduler thread throttle has been reached: {0} tasks are running."},
        {"31", "Invalid target node for the task: {0}."},
        {"32", "No scheduled task was updated for ID {0}."},
        {"34", "The service {0} that this task runs does not exist."}
    };
}
