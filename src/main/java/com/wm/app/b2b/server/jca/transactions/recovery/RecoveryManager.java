package com.wm.app.b2b.server.jca.transactions.recovery;

public class RecoveryManager {
}
