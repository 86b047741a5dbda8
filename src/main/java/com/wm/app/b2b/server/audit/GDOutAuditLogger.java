/*
 * Reuses the inbound guaranteed-delivery logic unchanged, under the outbound logger's name.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;

public class GDOutAuditLogger extends GDInAuditLogger {
    public GDOutAuditLogger() throws AuditException {
        super("Guaranteed Delivery Outbound Logger");
    }

}
