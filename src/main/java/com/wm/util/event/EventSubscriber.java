package com.wm.util.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;

/**
 * A party interested in the events of a queue. Each subscriber carries an ID unique within the
 * event manager and an enabled flag; queues skip disabled subscribers. Its state is saved
 * through getIData and restored through setIData, unless setPersist(false) marks it as living
 * only as long as the server runs.
 */
public abstract class EventSubscriber implements IDataPortable {

    /**
     * 0 until setID is called.
     */
    private int _id;
    private boolean _enabled;
    /**
     * Subscribers persist unless told otherwise.
     */
    private boolean _persist = true;

    public EventSubscriber(boolean enabled) {
        this._enabled = enabled;
    }

    /** Handles an event; true when the subscriber acted on it. */
    public abstract boolean processEvent(Event event);

    public int getID() {
        return this._id;
    }

    public void setID(int id) {
        this._id = id;
    }

    public boolean isEnabled() {
        return this._enabled;
    }

    public void enable(boolean enabled) {
        this._enabled = enabled;
    }

    public boolean isPersist() {
        return this._persist;
    }

    public void setPersist(boolean persist) {
        this._persist = persist;
    }

    /** The ID and the enabled flag (as the text "true" or "false"); subclasses append theirs. */
    public IData getIData() {
        IData idata = IDataFactory.create();
        IDataCursor idc = idata.getCursor();
        idc.insertAfter("ID", Integer.valueOf(this._id));
        // Stored as text; setIData reads it back by comparing with "true".
        idc.insertAfter("Enabled", String.valueOf(this._enabled));
        idc.destroy();
        return idata;
    }

    public void setIData(IData idata) {
        IDataCursor idc = idata.getCursor();
        if (idc.first("ID")) {
            Object id = idc.getValue();
            // The ID may come back as an Integer or as text such as "42"; non-numeric text throws
            // NumberFormatException.
            if (id instanceof Integer)
                this._id = ((Integer) id).intValue();
            else if (id != null)
                this._id = Integer.parseInt(id.toString());
        }
        // A missing key keeps the current value; any value but true or "true", null included,
        // disables.
        if (idc.first("Enabled"))
            this._enabled = "true".equals(String.valueOf(idc.getValue()));
        idc.destroy();
    }

    public IData getAsData() {
        return getIData();
    }

    public void setFromData(IData data) {
        setIData(data);
    }
}
