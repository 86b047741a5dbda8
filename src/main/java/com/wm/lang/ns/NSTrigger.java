package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * A trigger: a node that subscribes to messages and invokes services for them. Its node.ndf
 * holds the node keys and a <code>trigger</code> record with its settings; subclasses read
 * and write their own settings in that record.
 */
public abstract class NSTrigger extends NSNode
{
    /**
     * Written as the node type in getAsData.
     */
    public static final NSType TYPE_2 = NSType.create("webMethods/trigger");

    protected boolean deliveryEnabled = true;
    protected boolean executeEnabled = true;
    /**
     * Uses the service audit constants and starts at never.
     */
    protected int auditOption = NSService.AUDIT_NEVER;
    protected AuditSettings auditSettings = new AuditSettings();
    protected boolean initialized;

    /**
     * A trigger of the namespace. The concrete trigger classes read their definition once all
     * their settings have their defaults: they call init() and then setFromData.
     */
    protected NSTrigger(Namespace ns)
    {
        super(ns, null, TYPE_2);
    }

    /** Broker-local or JMS. */
    public abstract NSTriggerType getTriggerType();

    /** Prepares the trigger after its settings were read; subclasses add their own steps. */
    protected void init()
    {
    }

    /** Starts the trigger's subscription; true when it is registered. */
    public boolean register()
    {
        return true;
    }

    public String getName()
    {
        return nsName == null ? null : nsName.getFullName();
    }

    public boolean getDeliveryEnabled()
    {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b)
    {
        deliveryEnabled = b;
    }

    public boolean getExecuteEnabled()
    {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b)
    {
        executeEnabled = b;
    }

    public int getAuditOption()
    {
        return auditOption;
    }

    public AuditSettings getAuditSettings()
    {
        return auditSettings;
    }

    /** The <code>trigger</code> record of a node definition; null when there is none. */
    protected static IData triggerRecord(IData data)
    {
        if (data == null)
            return null;
        IDataCursor c = data.getCursor();
        try {
            if (c.first("trigger") && c.getValue() instanceof IData)
                return (IData) c.getValue();
            return null;
        } finally {
            c.destroy();
        }
    }

    /**
     * Reads the node keys and the trigger record.
     */
    public void setFromData(IData data)
    {
        // Only keys present in the data overwrite the name and comment.
        String n = getString(data, KEY_NODE_NSNAME);
        if (n != null)
            nsName = NSName.create(n);
        String c = getString(data, KEY_NODE_COMMENT);
        if (c != null)
            comment = c;
        IData t = triggerRecord(data);
        // Without a trigger record every setting keeps its current value.
        if (t == null)
            return;
        // Current values are the defaults, so missing keys keep them. Audit settings are loaded
        // into the existing object.
        deliveryEnabled = getBool(t, "deliveryEnabled", deliveryEnabled);
        executeEnabled = getBool(t, "executeEnabled", executeEnabled);
        auditOption = getInt(t, "auditoption", auditOption);
        IDataCursor cur = t.getCursor();
        try {
            if (cur.first("auditsettings") && cur.getValue() instanceof IData)
                auditSettings.setFromData((IData) cur.getValue());
        } finally {
            cur.destroy();
        }
    }

    /**
     * The node definition: the node keys and the trigger record.
     */
    public IData getAsData()
    {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        // insertAfter on a fresh cursor gives this key order: type, name, package, comment, then
        // the trigger record last.
        c.insertAfter(KEY_NODE_TYPE, TYPE_2.getValue());
        if (nsName != null)
            c.insertAfter(KEY_NODE_NSNAME, nsName.getFullName());
        if (pkg != null)
            c.insertAfter(KEY_NODE_PKG, pkg.getName());
        if (comment != null)
            c.insertAfter(KEY_NODE_COMMENT, comment);
        IData t = IDataFactory.create();
        IDataCursor tc = t.getCursor();
        // getTriggerType must not return null here.
        tc.insertAfter("trigger_type", getTriggerType().getType());
        tc.insertAfter("deliveryEnabled", String.valueOf(deliveryEnabled));
        tc.insertAfter("executeEnabled", String.valueOf(executeEnabled));
        tc.insertAfter("auditoption", Integer.toString(auditOption));
        tc.insertAfter("auditsettings", auditSettings.getAsData());
        tc.destroy();
        c.insertAfter("trigger", t);
        c.destroy();
        return data;
    }

    public com.wm.util.Values getValues()
    {
        // The same definition as getAsData, seen as Values.
        return com.wm.util.Values.use(getAsData());
    }

    /** Puts a value into a trigger record, replacing one of the same key. */
    protected static void put(IData t, String key, Object value)
    {
        IDataCursor c = t.getCursor();
        // The first entry of the key is replaced in place. A new key goes at the end, so existing
        // keys keep their order.
        if (c.first(key))
            c.setValue(value);
        else {
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
    }
}
