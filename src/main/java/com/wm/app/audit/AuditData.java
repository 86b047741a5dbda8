package com.wm.app.audit;

import com.wm.data.IData;
import com.wm.util.data.MemData;

/**
 * In-memory pipeline data used by the audit subsystem.
 */
public class AuditData extends MemData {
    public static IData create() {
        return new AuditData();
    }

    @Override
    public MemData newInstance() {
        // Each copy is also an AuditData, so copies made through MemData keep the audit subtype.
        return new AuditData();
    }

}
