package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The XA recovery store: the status history of the global transactions that have more than one
 * resource, kept until each transaction ends so that the transactions left incomplete by a failure
 * can be resolved at the next start. Records are held per store ("ACTIVE" for the transactions of
 * this server, "UNRESOLVED" for those waiting for recovery) and written to a file in the store
 * directory named by XARecoveryStore.cnf (fsdata.dbName) after every change.
 */
public class XARecoveryStore {

    public static final String ACTIVE = "ACTIVE";
    public static final String UNRESOLVED = "UNRESOLVED";
    private static final String FILE_NAME = "XAStore.xml";

    /**
     * Set only after load, move and save succeed, so a failed init leaves it null and the next
     * getInstance tries again.
     */
    private static XARecoveryStore _instance;

    private final File _file;
    /**
     * Linked maps keep insertion order in the file and in getRecords.
     */
    private final Map<String, Map<String, XATransactionRecord>> _stores = new LinkedHashMap<String, Map<String, XATransactionRecord>>();

    private XARecoveryStore(File file) {
        _file = file;
        _stores.put(ACTIVE, new LinkedHashMap<String, XATransactionRecord>());
        _stores.put(UNRESOLVED, new LinkedHashMap<String, XATransactionRecord>());
    }

    /** Reads the configuration and the store; transactions left active at shutdown become unresolved. */
    public static synchronized void init() throws XARecoveryException {
        if (_instance != null) {
            return;
        }
        Configurator.init();
        // A relative name goes under the server home's XAStore directory; the default gives
        // XAStore/DefaultXAStore/XAStore.xml there. An absolute name is used as it is.
        String dbName = Configurator.getXAStoreProps().getProperty(Configurator.KEY_FSDATA_DBNAME, "DefaultXAStore");
        File dir = new File(dbName);
        if (!dir.isAbsolute()) {
            dir = new File(new File(Server.getHomeDir(), "XAStore"), dbName);
        }
        XARecoveryStore store = new XARecoveryStore(new File(dir, FILE_NAME));
        store.load();
        // Transactions still active in the file were running when the server stopped, so they move
        // to UNRESOLVED. A record with the same xid in both is replaced by the active one, and the
        // move is saved at once.
        Map<String, XATransactionRecord> active = store._stores.get(ACTIVE);
        store._stores.get(UNRESOLVED).putAll(active);
        active.clear();
        store.save();
        _instance = store;
    }

    public static synchronized XARecoveryStore getInstance() throws XARecoveryException {
        if (_instance == null) {
            init();
        }
        return _instance;
    }

    /** Whether a transaction is rolled back when its status cannot be written. */
    public static boolean rollbackOnWriteFailure() {
        // Read on every call, so a change of the property applies at the next check.
        return Config.getBooleanProperty(false, "watt.server.transaction.xastore.rollbackOnWriteFailure");
    }

    public static synchronized void shutdown() {
        if (_instance != null) {
            try {
                // Taken so this save cannot interleave with the synchronized record methods, which
                // also save.
                synchronized (_instance) {
                    _instance.save();
                }
            } catch (XARecoveryException e) {
                JournalLogger.logError(998, 121, e.toString());
            }
            // The next getInstance reads the file again and moves active records to UNRESOLVED
            // once more.
            _instance = null;
        }
    }

    /**
     * An unknown name creates an empty store, which every later save writes to the file, even when
     * it was only read. Callers hold this object's lock, or run in init before the instance is
     * published.
     */
    private Map<String, XATransactionRecord> store(String name) {
        Map<String, XATransactionRecord> m = _stores.get(name);
        if (m == null) {
            m = new LinkedHashMap<String, XATransactionRecord>();
            _stores.put(name, m);
        }
        return m;
    }

    /** Appends a global status to the record of the transaction. */
    public synchronized void storeGlobalTXStatus(String xid, int status, String storeName) throws XARecoveryException {
        Map<String, XATransactionRecord> m = store(storeName);
        XATransactionRecord r = m.get(xid);
        if (r == null) {
            // The first status of a transaction creates its record.
            r = new XATransactionRecord(xid);
            m.put(xid, r);
        }
        r.setGlobalTXStatus(status);
        // Every change rewrites the whole file with all stores.
        save();
    }

    /** Appends a status of one resource of the transaction. */
    public synchronized void storeResourceTXStatus(String xid, String resource, int status, String storeName) throws XARecoveryException {
        Map<String, XATransactionRecord> m = store(storeName);
        XATransactionRecord r = m.get(xid);
        if (r == null) {
            r = new XATransactionRecord(xid);
            m.put(xid, r);
        }
        r.addXAResource(resource);
        r.setResourceTXStatus(resource, status);
        save();
    }

    /** The transaction has ended: its record is removed. */
    public synchronized void storeEndTX(String xid, String storeName) throws XARecoveryException {
        Map<String, XATransactionRecord> m = store(storeName);
        XATransactionRecord r = m.remove(xid);
        if (r != null) {
            r.setGlobalTXStatus(ITXStatus.TR_COMPLETED);
        }
        save();
    }

    public synchronized XATransactionRecord getRecord(String xid, String storeName) {
        return store(storeName).get(xid);
    }

    /** The records of a store, in the order they were written. */
    public synchronized XATransactionRecord[] getRecords(String storeName) {
        // A copy, so callers can iterate while the store changes.
        List<XATransactionRecord> l = new ArrayList<XATransactionRecord>(store(storeName).values());
        return l.toArray(new XATransactionRecord[l.size()]);
    }

    public synchronized void setResolutionError(String xid, String storeName, String error) throws XARecoveryException {
        XATransactionRecord r = store(storeName).get(xid);
        if (r != null) {
            r.setResolutionError(error);
            save();
        }
    }

    // ------------------------------------------------------------------ file

    private void load() throws XARecoveryException {
        if (!_file.exists()) {
            // Without a file the store starts empty.
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(_file);
            IData data = new IDataXMLCoder().decode(in);
            IDataCursor c = data.getCursor();
            while (c.next()) {
                Object v = c.getValue();
                // Only array values are read as stores; the key is the store name.
                if (v instanceof IData[]) {
                    IData[] recs = (IData[]) v;
                    Map<String, XATransactionRecord> m = store(c.getKey());
                    for (int i = 0; i < recs.length; i++) {
                        XATransactionRecord r = new XATransactionRecord(recs[i]);
                        // A repeated xid within one store keeps the later record.
                        m.put(r.getXid(), r);
                    }
                }
            }
            c.destroy();
        } catch (IOException e) {
            throw new XARecoveryException(e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
    }

    private void save() throws XARecoveryException {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Map.Entry<String, Map<String, XATransactionRecord>> e : _stores.entrySet()) {
            List<IData> recs = new ArrayList<IData>();
            for (XATransactionRecord r : e.getValue().values()) {
                recs.add(r.getAsData());
            }
            IDataUtil.put(c, e.getKey(), recs.toArray(new IData[recs.size()]));
        }
        c.destroy();
        File dir = _file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The store directory is created on the first save if missing.
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            // Opening truncates the existing file, which is then rewritten from memory.
            out = new FileOutputStream(_file);
            new IDataXMLCoder().encode(out, data);
        } catch (IOException e) {
            throw new XARecoveryException(e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }
}
