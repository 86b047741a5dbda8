package com.wm.app.b2b.server.jca.transactions;

public class WmLocalXAResource {
}
