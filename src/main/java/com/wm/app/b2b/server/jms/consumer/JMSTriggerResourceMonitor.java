package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the JMS triggers that were suspended because a resource they need (such as the document
 * history database) is not available. Every monitoring interval
 * (watt.server.jms.trigger.monitoringInterval, seconds) it invokes each trigger's resource
 * monitoring service; when the service returns isAvailable "true", the triggers waiting for it are
 * resumed.
 */
public class JMSTriggerResourceMonitor {

    private static JMSTriggerResourceMonitor _instance;

    /**
     * Read once when the class loads.
     */
    private static final int INTERVAL = Config.getPositiveIntProperty(60, "watt.server.jms.trigger.monitoringInterval");

    private final Map<String, Map<String, JMSTrigger>> _waiting = new LinkedHashMap<String, Map<String, JMSTrigger>>();
    private ScheduledExecutorService _executor;
    private ScheduledFuture<?> _task;

    private JMSTriggerResourceMonitor() {
    }

    public static synchronized JMSTriggerResourceMonitor getInstance() {
        if (_instance == null) {
            _instance = new JMSTriggerResourceMonitor();
        }
        return _instance;
    }

    /** Adds a suspended trigger that waits for its resource monitoring service. */
    public void addTrigger(JMSTrigger trigger) throws IllegalArgumentException {
        if (trigger == null || trigger.getResourceMonitoringSvcName() == null) {
            throw new IllegalArgumentException();
        }
        String svc = trigger.getResourceMonitoringSvcName().getFullName();
        synchronized (_waiting) {
            Map<String, JMSTrigger> triggers = _waiting.get(svc);
            if (triggers == null) {
                triggers = new LinkedHashMap<String, JMSTrigger>();
                _waiting.put(svc, triggers);
            }
            // A trigger with the same name replaces the earlier entry for this service.
            triggers.put(trigger.getName(), trigger);
            // One scheduled task serves all services. The first waiting trigger starts it, and
            // cleanup cancels it when nothing waits. The executor is kept and reused.
            if (_task == null) {
                if (_executor == null) {
                    _executor = Executors.newSingleThreadScheduledExecutor();
                }
                // With a fixed delay, the next check starts INTERVAL seconds after the previous
                // one ends, so slow services never cause overlapping checks.
                _task = _executor.scheduleWithFixedDelay(new Runnable() {
                    public void run() {
                        check();
                    }
                }, INTERVAL, INTERVAL, TimeUnit.SECONDS);
            }
        }
    }

    /** Removes the trigger from the waiting list. */
    public void removeTrigger(String triggerName) {
        synchronized (_waiting) {
            for (Map<String, JMSTrigger> triggers : _waiting.values()) {
                triggers.remove(triggerName);
            }
            cleanup();
        }
    }

    public int size() {
        synchronized (_waiting) {
            return _waiting.size();
        }
    }

    /**
     * Must be called while holding the _waiting lock.
     */
    private void cleanup() {
        _waiting.values().removeIf(m -> m.isEmpty());
        if (_waiting.isEmpty() && _task != null) {
            _task.cancel(false);
            _task = null;
        }
    }

    private void check() {
        List<String> services;
        synchronized (_waiting) {
            // Takes a copy so the services are invoked without the lock, and a slow service does
            // not block addTrigger or removeTrigger.
            services = new ArrayList<String>(_waiting.keySet());
        }
        for (String svc : services) {
            if (!isAvailable(svc)) {
                JournalLogger.logDebug(114, 98, svc);
                continue;
            }
            List<JMSTrigger> resume;
            synchronized (_waiting) {
                // The entry is taken out under the lock before resuming. Triggers added for this
                // service since the snapshot are resumed too. The entry may be gone if
                // removeTrigger emptied it meanwhile.
                Map<String, JMSTrigger> triggers = _waiting.remove(svc);
                resume = triggers == null ? new ArrayList<JMSTrigger>() : new ArrayList<JMSTrigger>(triggers.values());
                cleanup();
            }
            // Triggers are resumed outside the lock. A failure of one is logged and does not stop
            // the others.
            for (JMSTrigger t : resume) {
                try {
                    t.resetResourceMonitoringSvcName();
                    t.resumeTrigger();
                    JournalLogger.logDebug(115, 98, t.getName());
                } catch (Exception e) {
                    JournalLogger.logError(9998, 98, e);
                }
            }
        }
    }

    /** Invokes the monitoring service; true when it returns isAvailable "true". */
    private boolean isAvailable(String serviceName) {
        try {
            Session session = new Session("JMS Trigger Resource Monitor");
            Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);
            // No result counts as unavailable.
            if (v == null) {
                return false;
            }
            IDataCursor c = v.getIData().getCursor();
            String value = IDataUtil.getString(c, "isAvailable");
            c.destroy();
            // Compared ignoring case. A missing value counts as unavailable.
            return "true".equalsIgnoreCase(value);
        } catch (Exception e) {
            // Any failure of the invocation counts as unavailable, so the triggers keep waiting
            // for the next check.
            JournalLogger.logError(9998, 98, e);
            return false;
        }
    }
}
