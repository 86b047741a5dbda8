package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.msg.Filter;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * A JMS trigger: the connection alias it consumes through, the destinations (queues or
 * topics, with selectors and durable subscribers) it listens on, the routing rules that pick
 * the service for each message, and its processing settings, read from and written to its
 * node definition.
 */
public abstract class NSJMSTrigger extends NSTrigger
{
    /**
     * These initializers are the defaults. setFromData passes each current value as the fallback,
     * so a key missing from the definition keeps what the field already holds.
     */
    protected boolean enabled = true;
    protected String aliasName = null;
    protected int jmsTriggerType = 0;
    protected int joinType = 3;
    protected long joinTimeout = 86400000L;
    protected boolean isConcurrent = false;
    protected int maxConcurrentThreads = 1;
    protected int connectionCount = 1;
    protected int batchSize = 1;
    protected int prefetchSize = 10;
    protected int acknowledgeMode = 1;
    protected int deliveryMax = 0;
    protected long redeliveryDelay = 0L;
    protected int redeliveryFailureAction = 0;
    protected boolean suspendOnError = false;
    protected boolean inDoubtDetection = false;
    protected boolean resolveWithHistory = false;
    protected long resolutionHistoryTTL = 7200000L;
    protected String executeUser = "Administrator";
    protected boolean includeOriginalMessage = false;
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;
    protected ArrayList<JMSRoutingRule> routingRules = new ArrayList<JMSRoutingRule>();
    protected ArrayList<JMSDestinationFilterPair> destinationFilterPairs = new ArrayList<JMSDestinationFilterPair>();

    /**
     * Prepares the trigger (init, which subclasses extend) and then reads its definition, so
     * that what is read is not overwritten by field defaults.
     */
    protected NSJMSTrigger(Namespace ns, IData data)
    {
        super(ns);
        // init and setFromData are overridable and run before any subclass field initializers. A
        // subclass field given an initializer is reset once this constructor returns.
        init();
        // With null data the trigger keeps the defaults and whatever init set.
        if (data != null)
            setFromData(data);
    }

    public NSTriggerType getTriggerType()
    {
        return NSTriggerType.JMS;
    }

    public void setFromData(IData data)
    {
        super.setFromData(data);
        IData t = triggerRecord(data);
        // Without a trigger record, only what super.setFromData read is applied.
        if (t == null)
            return;
        enabled = getBool(t, "enabled", enabled);
        String s_aliasName = getString(t, "connectionAliasName");
        // A missing alias keeps the current one. The resolver and monitoring services below are
        // cleared instead.
        if (s_aliasName != null)
            aliasName = s_aliasName;
        jmsTriggerType = getInt(t, "jmsTriggerType", jmsTriggerType);
        joinType = getInt(t, "joinType", joinType);
        joinTimeout = NSBrokerLocalTrigger.getLong(t, "joinTimeout", joinTimeout);
        isConcurrent = getBool(t, "isConcurrent", isConcurrent);
        maxConcurrentThreads = getInt(t, "maxConcurrentThreads", maxConcurrentThreads);
        connectionCount = getInt(t, "connectionCount", connectionCount);
        batchSize = getInt(t, "maxBatchSize", batchSize);
        prefetchSize = getInt(t, "prefetchSize", prefetchSize);
        acknowledgeMode = getInt(t, "acknowledgeMode", acknowledgeMode);
        deliveryMax = getInt(t, "maxDeliveryCount", deliveryMax);
        redeliveryDelay = NSBrokerLocalTrigger.getLong(t, "retryInterval", redeliveryDelay);
        redeliveryFailureAction = getInt(t, "retryFailureBehavior", redeliveryFailureAction);
        suspendOnError = getBool(t, "serialSuspendOnError", suspendOnError);
        inDoubtDetection = getBool(t, "inDoubtDetection", inDoubtDetection);
        resolveWithHistory = getBool(t, "dupDetection", resolveWithHistory);
        resolutionHistoryTTL = NSBrokerLocalTrigger.getLong(t, "dupHistoryTTL", resolutionHistoryTTL);
        String s_executeUser = getString(t, "executeUser");
        if (s_executeUser != null)
            executeUser = s_executeUser;
        includeOriginalMessage = getBool(t, "includeOriginalMessage", includeOriginalMessage);
        String r = getString(t, "inDoubtResolverService");
        // An absent or empty value clears the name, so reapplying a definition without it drops a
        // resolver set earlier.
        resolverSvcName = (r == null || r.length() == 0) ? null : NSName.create(r);
        String m = getString(t, "resourceMonitoringService");
        resourceMonitoringSvcName = (m == null || m.length() == 0) ? null : NSName.create(m);
        IDataCursor c = t.getCursor();
        try {
            // Only an IData[] replaces the list; a missing key or another value type keeps the
            // current destinations. A new list is built, so a list handed out earlier is not
            // changed.
            if (c.first("destinations") && c.getValue() instanceof IData[]) {
                ArrayList<JMSDestinationFilterPair> l = new ArrayList<JMSDestinationFilterPair>();
                IData[] ds = (IData[]) c.getValue();
                for (int i = 0; i < ds.length; i++) {
                    // Null entries are skipped, so list positions can differ from array positions.
                    if (ds[i] == null)
                        continue;
                    JMSDestinationFilterPair p = new JMSDestinationFilterPair();
                    p.setDestinationName(getString(ds[i], "destinationName"));
                    // A destination without a type is taken as a queue.
                    p.setDestinationType(getInt(ds[i], "destinationType", JMSDestinationFilterPair.TYPE_QUEUE));
                    p.setMessageSelector(getString(ds[i], "messageSelector"));
                    p.setDurableSubscriberName(getString(ds[i], "durableSubscriberName"));
                    p.setDurableSubscriberNoLocal(getBool(ds[i], "durableSubscriberNoLocal", false));
                    l.add(p);
                }
                destinationFilterPairs = l;
            }
            if (c.first("routingRules") && c.getValue() instanceof IData[]) {
                ArrayList<JMSRoutingRule> l = new ArrayList<JMSRoutingRule>();
                IData[] rs = (IData[]) c.getValue();
                for (int i = 0; i < rs.length; i++) {
                    if (rs[i] == null)
                        continue;
                    String svc = getString(rs[i], "serviceName");
                    String f = getString(rs[i], "filter");
                    l.add(new JMSRoutingRule(getString(rs[i], "name"), svc == null ? null : NSName.create(svc),
                        f == null || f.length() == 0 ? null : new Filter(f)));
                }
                routingRules = l;
            }
        } finally {
            // The cursor is released even when reading a destination or rule throws.
            c.destroy();
        }
    }

    public IData getAsData()
    {
        IData data = super.getAsData();
        IData t = triggerRecord(data);
        // Everything is written as strings, the form setFromData reads back.
        put(t, "enabled", String.valueOf(enabled));
        if (aliasName != null)
            put(t, "connectionAliasName", aliasName);
        put(t, "jmsTriggerType", Integer.toString(jmsTriggerType));
        put(t, "joinType", Integer.toString(joinType));
        put(t, "joinTimeout", Long.toString(joinTimeout));
        put(t, "isConcurrent", String.valueOf(isConcurrent));
        put(t, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        put(t, "connectionCount", Integer.toString(connectionCount));
        put(t, "maxBatchSize", Integer.toString(batchSize));
        put(t, "prefetchSize", Integer.toString(prefetchSize));
        put(t, "acknowledgeMode", Integer.toString(acknowledgeMode));
        put(t, "maxDeliveryCount", Integer.toString(deliveryMax));
        put(t, "retryInterval", Long.toString(redeliveryDelay));
        put(t, "retryFailureBehavior", Integer.toString(redeliveryFailureAction));
        put(t, "serialSuspendOnError", String.valueOf(suspendOnError));
        put(t, "inDoubtDetection", String.valueOf(inDoubtDetection));
        put(t, "dupDetection", String.valueOf(resolveWithHistory));
        put(t, "dupHistoryTTL", Long.toString(resolutionHistoryTTL));
        // A null user is left out; reading it back then keeps the current user, "Administrator" by
        // default.
        if (executeUser != null)
            put(t, "executeUser", executeUser);
        put(t, "includeOriginalMessage", String.valueOf(includeOriginalMessage));
        if (resolverSvcName != null)
            put(t, "inDoubtResolverService", resolverSvcName.getFullName());
        if (resourceMonitoringSvcName != null)
            put(t, "resourceMonitoringService", resourceMonitoringSvcName.getFullName());
        // Always written, even when empty, so reading back an empty array clears the list rather
        // than keeping it.
        IData[] ds = new IData[destinationFilterPairs.size()];
        for (int i = 0; i < ds.length; i++) {
            JMSDestinationFilterPair p = destinationFilterPairs.get(i);
            IData d = IDataFactory.create();
            IDataCursor dc = d.getCursor();
            dc.insertAfter("destinationName", p.getDestinationName());
            dc.insertAfter("destinationType", Integer.toString(p.getDestinationType()));
            dc.insertAfter("messageSelector", p.getMesageSelector());
            dc.insertAfter("durableSubscriberName", p.getDurableSubscriberName());
            dc.insertAfter("durableSubscriberNoLocal", String.valueOf(p.getDurableSubscriberNoLocal()));
            dc.destroy();
            ds[i] = d;
        }
        put(t, "destinations", ds);
        IData[] rs = new IData[routingRules.size()];
        for (int i = 0; i < rs.length; i++) {
            JMSRoutingRule r = routingRules.get(i);
            IData d = IDataFactory.create();
            IDataCursor dc = d.getCursor();
            dc.insertAfter("name", r.getName());
            // A rule without a service or filter omits the key, which setFromData reads back as
            // null.
            if (r.getServiceName() != null)
                dc.insertAfter("serviceName", r.getServiceName().getFullName());
            if (r.getFilter() != null)
                dc.insertAfter("filter", r.getFilter().getSource());
            dc.destroy();
            rs[i] = d;
        }
        put(t, "routingRules", rs);
        return data;
    }

    /** A renamed service: routing rules and service settings that name it take the new name. */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        // oldName must not be null. A null service or setting never matches, because equals is
        // called on oldName.
        boolean changed = false;
        for (int i = 0; i < routingRules.size(); i++) {
            JMSRoutingRule r = routingRules.get(i);
            if (oldName.equals(r.getServiceName())) {
                // The rule is replaced, not changed in place; name and filter carry over.
                routingRules.set(i, new JMSRoutingRule(r.getName(), newName, r.getFilter()));
                changed = true;
            }
        }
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

    public NSReference[] getDependencies()
    {
        ArrayList<NSReference> l = new ArrayList<NSReference>();
        for (int i = 0; i < routingRules.size(); i++)
            if (routingRules.get(i).getServiceName() != null)
                l.add(new NSReference(routingRules.get(i).getServiceName(), "routingRule/" + i + "/service"));
        return l.toArray(new NSReference[l.size()]);
    }

    public String getUniqueId()
    {
        return getName();
    }

    public boolean allowsConcurrent()
    {
        return isConcurrent;
    }

    public ArrayList<JMSRoutingRule> getRoutingRules()
    {
        // This is the live list, so changes through it are saved by the next getAsData.
        return routingRules;
    }

    public void setRoutingRules(ArrayList<JMSRoutingRule> rules)
    {
        // Null becomes an empty list, so getAsData, nodeChanged and getDependencies never see
        // null.
        routingRules = rules == null ? new ArrayList<JMSRoutingRule>() : rules;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs()
    {
        return destinationFilterPairs;
    }

    public void setDestinationFilterPairs(ArrayList<JMSDestinationFilterPair> pairs)
    {
        destinationFilterPairs = pairs == null ? new ArrayList<JMSDestinationFilterPair>() : pairs;
    }

    public int getDestinationFilterPairsCount()
    {
        return destinationFilterPairs.size();
    }

    public NSName getResolverServiceName()
    {
        return resolverSvcName;
    }

    public void setResolverServiceName(NSName n)
    {
        resolverSvcName = n;
    }

    public NSName getResourceMonitoringSvcName()
    {
        return resourceMonitoringSvcName;
    }

    public void setResourceMonitoringSvcName(NSName n)
    {
        resourceMonitoringSvcName = n;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean v)
    {
        enabled = v;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public void setAliasName(String v)
    {
        aliasName = v;
    }

    public int getJmsTriggerType()
    {
        return jmsTriggerType;
    }

    public void setJmsTriggerType(int v)
    {
        jmsTriggerType = v;
    }

    public int getJoinType()
    {
        return joinType;
    }

    public void setJoinType(int v)
    {
        joinType = v;
    }

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    public void setJoinTimeout(long v)
    {
        joinTimeout = v;
    }

    public void setConcurrent(boolean v)
    {
        isConcurrent = v;
    }

    public int getMaxConcurrentThreads()
    {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int v)
    {
        maxConcurrentThreads = v;
    }

    public int getConnectionCount()
    {
        return connectionCount;
    }

    public void setConnectionCount(int v)
    {
        connectionCount = v;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    public void setBatchSize(int v)
    {
        batchSize = v;
    }

    public int getPrefetchSize()
    {
        return prefetchSize;
    }

    public void setPrefetchSize(int v)
    {
        prefetchSize = v;
    }

    public int getAcknowledgeMode()
    {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(int v)
    {
        acknowledgeMode = v;
    }

    public int getMaxDeliveryAttempts()
    {
        return deliveryMax;
    }

    public void setMaxDeliveryAttempts(int v)
    {
        deliveryMax = v;
    }

    public long getRedeliveryDelay()
    {
        return redeliveryDelay;
    }

    public void setRedeliveryDelay(long v)
    {
        redeliveryDelay = v;
    }

    public int getRedeliveryFailureAction()
    {
        return redeliveryFailureAction;
    }

    public void setRedeliveryFailureAction(int v)
    {
        redeliveryFailureAction = v;
    }

    public boolean getSerialSuspendOnError()
    {
        return suspendOnError;
    }

    public void setSuspendOnError(boolean v)
    {
        suspendOnError = v;
    }

    public boolean getInDoubtDetection()
    {
        return inDoubtDetection;
    }

    public void setInDoubtDetection(boolean v)
    {
        inDoubtDetection = v;
    }

    public boolean getResolveWithHistory()
    {
        return resolveWithHistory;
    }

    public void setResolveWithHistory(boolean v)
    {
        resolveWithHistory = v;
    }

    public long getResolutionHistoryTTL()
    {
        return resolutionHistoryTTL;
    }

    public void setResolutionHistoryTTL(long v)
    {
        resolutionHistoryTTL = v;
    }

    public String getExecuteUser()
    {
        return executeUser;
    }

    public void setExecuteUser(String v)
    {
        executeUser = v;
    }

    public boolean shouldIncludeOriginalMessage()
    {
        return includeOriginalMessage;
    }
}
