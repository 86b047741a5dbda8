package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A messaging trigger: conditions that name the document types it subscribes to and the
 * service each invokes, with its processing settings (serial or concurrent, prefetch levels,
 * join timeout, retries, in-doubt resolution) read from and written to its node definition.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger
{
    /** Ordering: 0 concurrent processing, 1 serial processing. */
    public static final int ORDERING_CONCURRENT = 0;
    public static final int ORDERING_SERIAL = 1;

    protected ICondition[] conditions = new ICondition[0];
    /**
     * isConcurrent and orderingMode state the same thing; setConcurrent and setOrderingMode keep
     * them in step.
     */
    protected boolean isConcurrent;
    protected int orderingMode = ORDERING_SERIAL;
    /**
     * 86400000 = 24 × 3600 × 1000, one day counted in milliseconds.
     */
    protected long joinTimeout = 86400000L;
    protected int maxConcurrentThreads = 1;
    protected int maxDocsPrefetch = 10;
    protected int minDocsPrefetch = 4;
    protected int transportAckSize = 1;
    protected int maxDeliveryAttempts;
    protected long redeliveryDelay;
    protected int redeliveryFailureAction;
    protected boolean serialSuspendOnError;
    protected boolean priorityProcessing;
    protected boolean inDoubtDetection;
    protected boolean resolveWithHistory;
    /**
     * 7200000 = 2 × 3600 × 1000, two hours counted in milliseconds.
     */
    protected long resolutionHistoryTTL = 7200000L;
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;
    protected String executeUser = "Administrator";
    protected boolean retrievalSuspended;
    protected boolean processingSuspended;

    /**
     * Prepares the trigger (init, which subclasses extend) and then reads its definition, so
     * that what is read is not overwritten by field defaults.
     */
    protected NSBrokerLocalTrigger(Namespace ns, IData data)
    {
        super(ns);
        init();
        if (data != null)
            setFromData(data);
    }

    public NSTriggerType getTriggerType()
    {
        return NSTriggerType.BROKER;
    }

    public void setFromData(IData data)
    {
        super.setFromData(data);
        IData t = triggerRecord(data);
        // Without a trigger record only the superclass settings are read; the rest keep their
        // current values.
        if (t == null)
            return;
        // Each reader gets the current value as its fallback, so a key missing from the definition
        // leaves that setting unchanged.
        isConcurrent = getBool(t, "concurrent", isConcurrent);
        // The ordering mode is not stored on its own; it always follows the concurrent flag.
        orderingMode = isConcurrent ? ORDERING_CONCURRENT : ORDERING_SERIAL;
        joinTimeout = getLong(t, "joinTimeOut", joinTimeout);
        maxConcurrentThreads = getInt(t, "maxConcurrentThreads", maxConcurrentThreads);
        maxDocsPrefetch = getInt(t, "docsPrefetchMax", maxDocsPrefetch);
        minDocsPrefetch = getInt(t, "docsPrefetchMin", minDocsPrefetch);
        transportAckSize = getInt(t, "ackQueueSize", transportAckSize);
        maxDeliveryAttempts = getInt(t, "maxRetryAttempts", maxDeliveryAttempts);
        redeliveryDelay = getLong(t, "retryInterval", redeliveryDelay);
        redeliveryFailureAction = getInt(t, "retryFailureBehavior", redeliveryFailureAction);
        serialSuspendOnError = getBool(t, "serialSuspendOnError", serialSuspendOnError);
        priorityProcessing = getBool(t, "priorityEnabled", priorityProcessing);
        inDoubtDetection = getBool(t, "inDoubtDetection", inDoubtDetection);
        resolveWithHistory = getBool(t, "dupDetection", resolveWithHistory);
        resolutionHistoryTTL = getLong(t, "dupHistoryTTL", resolutionHistoryTTL);
        String r = getString(t, "inDoubtResolverService");
        // An empty name means no service, the same as a missing one.
        resolverSvcName = (r == null || r.length() == 0) ? null : NSName.create(r);
        String m = getString(t, "resourceMonitoringService");
        resourceMonitoringSvcName = (m == null || m.length() == 0) ? null : NSName.create(m);
        String u = getString(t, "executeUser");
        // A missing or empty user keeps the current one ("Administrator" unless set before).
        if (u != null && u.length() > 0)
            executeUser = u;
        retrievalSuspended = getBool(t, "retrievalSuspended", retrievalSuspended);
        processingSuspended = getBool(t, "processingSuspended", processingSuspended);
        IDataCursor c = t.getCursor();
        try {
            // Conditions are replaced only when the key holds an IData array; null entries are
            // dropped, so the result can be shorter than the stored array.
            if (c.first("conditions") && c.getValue() instanceof IData[]) {
                IData[] cd = (IData[]) c.getValue();
                List<ICondition> l = new ArrayList<ICondition>();
                for (int i = 0; i < cd.length; i++)
                    if (cd[i] != null)
                        l.add(ConditionFactory.create(cd[i]));
                conditions = l.toArray(new ICondition[l.size()]);
            }
        } finally {
            c.destroy();
        }
    }

    public IData getAsData()
    {
        IData data = super.getAsData();
        IData t = triggerRecord(data);
        // orderingMode is not written: it is rebuilt from "concurrent" on reading, so any mode
        // other than ORDERING_CONCURRENT reads back as serial.
        put(t, "concurrent", String.valueOf(isConcurrent));
        put(t, "joinTimeOut", Long.toString(joinTimeout));
        put(t, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        put(t, "docsPrefetchMax", Integer.toString(maxDocsPrefetch));
        put(t, "docsPrefetchMin", Integer.toString(minDocsPrefetch));
        put(t, "ackQueueSize", Integer.toString(transportAckSize));
        put(t, "maxRetryAttempts", Integer.toString(maxDeliveryAttempts));
        put(t, "retryInterval", Long.toString(redeliveryDelay));
        put(t, "retryFailureBehavior", Integer.toString(redeliveryFailureAction));
        put(t, "serialSuspendOnError", String.valueOf(serialSuspendOnError));
        put(t, "priorityEnabled", String.valueOf(priorityProcessing));
        put(t, "inDoubtDetection", String.valueOf(inDoubtDetection));
        put(t, "dupDetection", String.valueOf(resolveWithHistory));
        put(t, "dupHistoryTTL", Long.toString(resolutionHistoryTTL));
        // Absent service names leave their key out, which setFromData reads back as null.
        if (resolverSvcName != null)
            put(t, "inDoubtResolverService", resolverSvcName.getFullName());
        if (resourceMonitoringSvcName != null)
            put(t, "resourceMonitoringService", resourceMonitoringSvcName.getFullName());
        put(t, "executeUser", executeUser);
        put(t, "retrievalSuspended", String.valueOf(retrievalSuspended));
        put(t, "processingSuspended", String.valueOf(processingSuspended));
        // Written in array order; the indexes in getDependencies' reference paths follow this
        // order.
        IData[] cd = new IData[conditions.length];
        for (int i = 0; i < conditions.length; i++)
            cd[i] = conditionData(conditions[i]);
        put(t, "conditions", cd);
        return data;
    }

    /** A condition as ConditionFactory reads it. */
    protected static IData conditionData(ICondition cond)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("name", cond.getName());
        if (cond.getServiceName() != null)
            c.insertAfter("serviceName", cond.getServiceName().getFullName());
        // Only join conditions carry a join type.
        if (cond instanceof JoinCondition)
            c.insertAfter("joinType", Integer.toString(((JoinCondition) cond).getJoinType()));
        List<MessageTypeFilterPair> pairs = cond.getMessageTypeFilterPairs();
        // A null pair list is written as an empty array.
        IData[] pd = new IData[pairs == null ? 0 : pairs.size()];
        for (int i = 0; i < pd.length; i++) {
            MessageTypeFilterPair p = pairs.get(i);
            IData x = IDataFactory.create();
            IDataCursor xc = x.getCursor();
            xc.insertAfter("messageType", p.getMessageType());
            // The filter is kept as its source text; no filter is written as a null value.
            xc.insertAfter("filter", p.getFilter() == null ? null : p.getFilter().getSource());
            xc.insertAfter("umFilter", p.getUMFilter());
            xc.destroy();
            pd[i] = x;
        }
        c.insertAfter("messageTypeFilterPairs", pd);
        c.destroy();
        return d;
    }

    /**
     * Missing, empty or unparseable text gives def; surrounding blanks are trimmed, so " 500 "
     * gives 500.
     */
    protected static long getLong(IData d, String key, long def)
    {
        String s = getString(d, key);
        if (s == null || s.length() == 0)
            return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A renamed service or document type: the conditions that name it are made again with the
     * new name. Returns true when a condition changed.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        // Conditions are immutable here: a matching one is replaced by a new condition of the same
        // kind, name and join type, and others are left as they are.
        boolean changed = false;
        for (int i = 0; i < conditions.length; i++) {
            ICondition c = conditions[i];
            boolean svc = oldName.equals(c.getServiceName());
            List<MessageTypeFilterPair> pairs = new ArrayList<MessageTypeFilterPair>();
            boolean doc = false;
            for (MessageTypeFilterPair p : c.getMessageTypeFilterPairs()) {
                // Message types are compared with the old name's full name as text.
                if (oldName.getFullName().equals(p.getMessageType())) {
                    pairs.add(new MessageTypeFilterPair(newName.getFullName(), p.getFilter(), p.getUMFilter()));
                    doc = true;
                } else {
                    pairs.add(p);
                }
            }
            if (svc || doc) {
                NSName s = svc ? newName : c.getServiceName();
                if (c instanceof JoinCondition)
                    conditions[i] = new JoinCondition(c.getName(), s, pairs, ((JoinCondition) c).getJoinType());
                else
                    conditions[i] = new SimpleCondition(c.getName(), s, pairs);
                changed = true;
            }
        }
        // The in-doubt resolver and resource monitoring services follow a rename as well.
        if (oldName.equals(resolverSvcName)) {
            resolverSvcName = newName;
            changed = true;
        }
        if (oldName.equals(resourceMonitoringSvcName)) {
            resourceMonitoringSvcName = newName;
            changed = true;
        }
        return changed;
    }

    /** The document types and services the trigger uses. */
    public NSReference[] getDependencies()
    {
        List<NSReference> l = new ArrayList<NSReference>();
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].getServiceName() != null)
                l.add(new NSReference(conditions[i].getServiceName(), "condition/" + i + "/service"));
            for (String t : conditions[i].getMessageTypes())
                l.add(new NSReference(NSName.create(t), "condition/" + i + "/document"));
        }
        return l.toArray(new NSReference[l.size()]);
    }

    public ICondition[] getConditions()
    {
        // Returns the trigger's own array, so changing its entries changes the trigger.
        return conditions;
    }

    public void setConditions(ICondition[] c)
    {
        // Null becomes an empty array, so loops over conditions need no null check.
        conditions = c == null ? new ICondition[0] : c;
    }

    /** The names of all document types the conditions subscribe to. */
    public String[] getDocumentNames()
    {
        // A document type named by several conditions appears once, in the order first met.
        Set<String> s = new LinkedHashSet<String>();
        for (int i = 0; i < conditions.length; i++)
            s.addAll(conditions[i].getMessageTypes());
        return s.toArray(new String[s.size()]);
    }

    /** A readable list of the trigger's subscriptions. */
    public String getNamedObjectString()
    {
        // E.g. "a:docA, a:docB"; empty when no condition names a document type.
        StringBuilder sb = new StringBuilder();
        String[] d = getDocumentNames();
        for (int i = 0; i < d.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(d[i]);
        }
        return sb.toString();
    }

    public String getUniqueId()
    {
        // The trigger's name serves as its unique id.
        return getName();
    }

    public boolean allowsConcurrent()
    {
        return isConcurrent;
    }

    public void setConcurrent(boolean b)
    {
        isConcurrent = b;
        orderingMode = b ? ORDERING_CONCURRENT : ORDERING_SERIAL;
    }

    public int getOrderingMode()
    {
        return orderingMode;
    }

    public void setOrderingMode(int m)
    {
        orderingMode = m;
        // Every mode but ORDERING_CONCURRENT counts as serial.
        isConcurrent = m == ORDERING_CONCURRENT;
    }

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    public int getMaxConcurrentThreads()
    {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int n)
    {
        maxConcurrentThreads = n;
    }

    public int getMaxDocsPrefetch()
    {
        return maxDocsPrefetch;
    }

    public void setMaxDocsPrefetch(int n)
    {
        maxDocsPrefetch = n;
    }

    public int getMinDocsPrefetch()
    {
        return minDocsPrefetch;
    }

    public void setMinDocsPrefetch(int n)
    {
        minDocsPrefetch = n;
    }

    public boolean isBatchTransportAck()
    {
        // Batched only when more than one document is acknowledged at a time; the default of 1 is
        // not batched.
        return transportAckSize > 1;
    }

    public int getTransportAckSize()
    {
        return transportAckSize;
    }

    public int getMaxDeliveryAttempts()
    {
        return maxDeliveryAttempts;
    }

    public long getRedeliveryDelay()
    {
        return redeliveryDelay;
    }

    public int getRedeliveryFailureAction()
    {
        return redeliveryFailureAction;
    }

    public boolean getSerialSuspendOnError()
    {
        return serialSuspendOnError;
    }

    public boolean getPriorityProcessingInd()
    {
        return priorityProcessing;
    }

    public boolean getInDoubtDetection()
    {
        return inDoubtDetection;
    }

    public boolean getResolveWithHistory()
    {
        return resolveWithHistory;
    }

    public long getResolutionHistoryTTL()
    {
        return resolutionHistoryTTL;
    }

    public NSName getResolverServiceName()
    {
        return resolverSvcName;
    }

    public NSName getResourceMonitoringSvcName()
    {
        return resourceMonitoringSvcName;
    }

    public String getExecuteUser()
    {
        return executeUser;
    }

    public boolean isRetrievalSuspended()
    {
        return retrievalSuspended;
    }

    public void setRetrievalSuspended(boolean b)
    {
        retrievalSuspended = b;
    }

    public boolean isProcessingSuspended()
    {
        return processingSuspended;
    }

    public void setProcessingSuspended(boolean b)
    {
        processingSuspended = b;
    }
}
