package com.wm.app.b2b.server.tx;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.util.tx.TXJobStore;

/**
 * The job store of the server's guaranteed-delivery transaction manager, for the inbound ("IN ")
 * or outbound ("OUT") jobs. Jobs are started under this server's id, so in a cluster each
 * server works on its own; they are kept for the life of the server.
 */
public class TXDBJobStore extends TXJobStore {

    private final String direction;

    public TXDBJobStore(String direction) {
        super();
        this.direction = direction == null ? "" : direction.trim();
    }

    /** IN or OUT. */
    public String getDirection() {
        return direction;
    }

    /** This server's id with the direction, e.g. host:5555/IN. */
    public String getOwner() {
        return AuditLogManager.getAuditServerId() + "/" + direction;
    }
}
