package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.control.ControlException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of the JMS triggers of the server and their shared settings: the thread pool that
 * runs them (a percentage of the server thread pool, watt.server.jms.trigger.threadPoolThrottle)
 * and the processing throttle (percent of each trigger's threads,
 * watt.server.jms.trigger.processingThrottle).
 */
public class JMSTriggerConfiguration {

    private final JMSSubsystem _subsystem;
    private final Map<String, JMSTrigger> _triggers = new TreeMap<String, JMSTrigger>();
    private final int _threadPoolThrottle;
    private volatile int _processingThrottle;
    private final ControlledConsumerThreadPool _threadPool;

    public JMSTriggerConfiguration(JMSSubsystem subsystem) {
        _subsystem = subsystem;
        _threadPoolThrottle = Config.getPositiveIntProperty(100, "watt.server.jms.trigger.threadPoolThrottle");
        _processingThrottle = Config.getPositiveIntProperty(100, "watt.server.jms.trigger.processingThrottle");
        // The pool is sized from the throttle read here, so a later change of the property does
        // not reach it.
        _threadPool = ControlledConsumerThreadPool.create(_threadPoolThrottle);
    }

    public JMSSubsystem getSubsystem() {
        return _subsystem;
    }

    public ControlledConsumerThreadPool getThreadPool() {
        return _threadPool;
    }

    public int getThreadPoolThrottle() {
        return _threadPoolThrottle;
    }

    /** The maximum number of threads of the trigger thread pool. */
    public int getThreadPoolsMaxThreadCount() {
        try {
            return _threadPool.getMax();
        } catch (ControlException e) {
            // Returns 0 when the pool's maximum cannot be read.
            return 0;
        }
    }

    public int getProcessingThrottle() {
        return _processingThrottle;
    }

    public void setProcessingThrottle(int percent) {
        // Clamped to 1..100. For example, 150 gives 100 and 0 gives 1.
        _processingThrottle = Math.max(1, Math.min(100, percent));
    }

    /** Adds the trigger; an error when a trigger of that name is registered. */
    public void registerTrigger(JMSTrigger trigger) throws JMSSubsystemException {
        synchronized (_triggers) {
            // Registering the same instance again is allowed and simply puts it back. Only a
            // different trigger with the same name is rejected.
            if (_triggers.containsKey(trigger.getName()) && _triggers.get(trigger.getName()) != trigger) {
                throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_DUP_TRIGGER, trigger.getName());
            }
            _triggers.put(trigger.getName(), trigger);
        }
    }

    /** Starts the enabled triggers of the alias that are not running; called when the alias has started. */
    public void startTriggers(ConnectionAlias alias) {
        List<JMSTrigger> triggers;
        synchronized (_triggers) {
            // Takes a copy so that startTrigger runs without holding the registry lock.
            triggers = new ArrayList<JMSTrigger>(_triggers.values());
        }
        for (JMSTrigger t : triggers) {
            if (t.isEnabled() && alias.getName().equals(t.getAliasName()) && !t.isConsumerStartedOrStarting()) {
                try {
                    t.startTrigger(alias, _threadPool);
                } catch (Exception e) {
                    t.setLastError(e);
                    alias.addFailedTrigger(t.getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
                    JournalLogger.logError(101, 134, t.getName(), e);
                }
            }
        }
    }

    public void unregisterTrigger(JMSTrigger trigger) {
        synchronized (_triggers) {
            // Removes the entry only when it is this very instance, so a stale trigger cannot
            // remove a newer one of the same name.
            if (_triggers.get(trigger.getName()) == trigger) {
                _triggers.remove(trigger.getName());
            }
        }
    }

    public boolean doesTriggerExist(String name) {
        synchronized (_triggers) {
            return name != null && _triggers.containsKey(name);
        }
    }

    /** The trigger of the given name; an error when there is none. */
    public JMSTrigger getJMSTrigger(String name) throws JMSSubsystemException {
        JMSTrigger t;
        synchronized (_triggers) {
            t = name == null ? null : _triggers.get(name);
        }
        if (t == null) {
            throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_NOT_FOUND, String.valueOf(name));
        }
        return t;
    }

    public String[] getSortedJMSTriggerNames() {
        synchronized (_triggers) {
            // The keys come from a TreeMap, so they are already in name order.
            return _triggers.keySet().toArray(new String[_triggers.size()]);
        }
    }

    /** The names of the triggers of one type (0 standard, 1 SOAP-JMS), sorted. */
    public String[] getSortedJMSTriggerNames(int jmsTriggerType) {
        List<String> names = new ArrayList<String>();
        synchronized (_triggers) {
            for (JMSTrigger t : _triggers.values()) {
                if (t.getJmsTriggerType() == jmsTriggerType) {
                    names.add(t.getName());
                }
            }
        }
        Collections.sort(names);
        return names.toArray(new String[names.size()]);
    }
}
