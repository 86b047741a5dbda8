package com.wm.util.data;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A data store held in memory for the life of its owner: getData gives the document the store's
 * queues and cursors work on; close empties it and ends its use.
 */
public class TxnData {

    private MemData _data = new MemData();

    private TxnData() {
    }

    public static TxnData create() {
        return new TxnData();
    }

    /** The document of the store; null once closed. */
    public synchronized IData getData() {
        return this._data;
    }

    public synchronized void close() {
        if (this._data != null) {
            IDataCursor c = this._data.getCursor();
            // Entries are deleted from the front until none is left, so anyone still holding the
            // document sees it empty.
            while (c.first())
                c.delete();
            c.destroy();
        }
        // Closing twice is harmless; getData returns null from now on.
        this._data = null;
    }
}
