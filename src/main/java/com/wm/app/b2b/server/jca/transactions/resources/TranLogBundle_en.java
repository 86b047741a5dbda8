package com.wm.app.b2b.server.jca.transactions.resources;

/**
 * en bundle for TranLogs.
 */

public class TranLogBundle_en extends TranLogBundle {
}
