package com.wm.app.b2b.server.wss.rm.storage.db;

public class PersistentStorageManager {
}
