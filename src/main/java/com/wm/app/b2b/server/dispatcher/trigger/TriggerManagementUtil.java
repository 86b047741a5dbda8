package com.wm.app.b2b.server.dispatcher.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for the administration of messaging triggers.
 */
public class TriggerManagementUtil {

    private TriggerManagementUtil() {
    }

    /**
     * The full names of the triggers registered with the default trigger manager, sorted; an
     * empty array when publish-subscribe is not running.
     */
    public static String[] getTriggerList() {
        // A null manager stands for publish-subscribe not running.
        TriggerManager tm = TriggerManager.getDefault();
        if (tm == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<String>();
        // String.valueOf accepts keys of any type, so the map's key type is not assumed.
        for (Iterator<?> it = tm.triggers.keySet().iterator(); it.hasNext();) {
            names.add(String.valueOf(it.next()));
        }
        // Only the copied list is sorted, which leaves the manager's map untouched and gives
        // callers a stable alphabetical order.
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }
}
