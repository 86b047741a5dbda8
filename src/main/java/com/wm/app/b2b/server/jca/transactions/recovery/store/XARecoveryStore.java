package com.wm.app.b2b.server.jca.transactions.recovery.store;

public class XARecoveryStore {
}
