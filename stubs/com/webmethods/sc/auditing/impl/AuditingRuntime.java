package com.webmethods.sc.auditing.impl;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.IWmAuditingAdministrator;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfig;
import com.webmethods.sc.auditing.api.config.IWmAuditingConfigurator;
import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;
import com.webmethods.sc.auditing.api.config.IWmLoggerConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueConfig;
import com.webmethods.sc.auditing.api.config.IWmQueueProvider;
import com.webmethods.sc.auditing.api.config.IWmRolloverConfig;
import com.webmethods.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.webmethods.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.webmethods.sc.auditing.api.logger.IWmAuditLogger;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerProvider;
import com.webmethods.sc.auditing.api.queue.IWmAuditQueueAdmin;

/**
 * Stand-in for the auditing framework's in-process engine: the configurator of
 * AuditConfig.xml (a relative name is taken in config/auditing under the server's
 * home), the administrator that runs loggers, queues and destinations
 * built from the configuration, the logger provider and the field type manager.
 */
public class AuditingRuntime
    implements IWmAuditingAdministrator, IWmAuditingConfigurator, IWmAuditTypeManager, IWmAuditLoggerProvider
{
    /** Auditing configuration directory, under the server's home (system property watt.server.homeDir). */
    static final String CONFIG_DIR = "config" + File.separator + "auditing";
    static final String CONFIG_FILE = "AuditConfig.xml";
    static final String FAILED_DESTINATION = "FailedAuditLog";

    private static final AuditingRuntime INSTANCE = new AuditingRuntime();

    private final Map<String, IWmAuditFieldType> fieldTypes = new ConcurrentHashMap<String, IWmAuditFieldType>();
    private AuditingConfig config;
    private boolean started;
    private Map<String, AuditDestination> destinations = new HashMap<String, AuditDestination>();
    private final Map<String, AuditQueue> queues = new HashMap<String, AuditQueue>();
    private Map<String, AuditLoggerImpl> loggers = new HashMap<String, AuditLoggerImpl>();
    private volatile String fileDatePattern;
    private volatile TimeZone fileTimeZone;
    private volatile IWmAuditDatabaseDestinationListener dbListener;

    public static AuditingRuntime instance()
    {
        return INSTANCE;
    }

    private AuditingRuntime()
    {
    }

    static File resolve(String fileName)
    {
        File f = new File(fileName);
        return f.isAbsolute() ? f : new File(new File(System.getProperty("watt.server.homeDir", "."), CONFIG_DIR), fileName);
    }

    // ---- type manager ----

    public IWmAuditFieldType getAuditFieldType(String className)
    {
        IWmAuditFieldType t = fieldTypes.get(className);
        if (t == null) {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class<?> c = Class.forName(className, true, cl != null ? cl : getClass().getClassLoader());
                t = (IWmAuditFieldType) c.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                return null;
            }
            IWmAuditFieldType prev = ((ConcurrentHashMap<String, IWmAuditFieldType>) fieldTypes).putIfAbsent(className, t);
            if (prev != null) {
                t = prev;
            }
        }
        return t;
    }

    // ---- configurator ----

    public IWmAuditingConfig readAuditingConfig(String fileName)
    {
        File f = resolve(fileName);
        if (!f.exists()) {
            return new AuditingConfig();
        }
        try {
            return AuditingConfig.read(f);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Writes the configuration; when it is the file the running loggers use, they follow it. */
    public void writeAuditingConfig(IWmAuditingConfig config, String fileName)
    {
        AuditingConfig c = config instanceof AuditingConfig ? (AuditingConfig) config : AuditingConfig.copy(config);
        try {
            c.write(resolve(fileName));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write auditing configuration " + fileName + ": " + e.getMessage(), e);
        }
        synchronized (this) {
            if (started && resolve(fileName).getAbsoluteFile().equals(resolve(CONFIG_FILE).getAbsoluteFile())) {
                configure(c);
            }
        }
    }

    public synchronized IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger,
            IWmQueueConfig queue, IWmDestinationConfig destination)
    {
        AuditingConfig c = (AuditingConfig) getConfiguration();
        c.addDestination(destination);
        c.addQueue(queue);
        c.addLogger(logger);
        configure(c);
        writeAuditingConfig(c, fileName);
        return c;
    }

    public IWmLoggerConfig createLoggerConfig()
    {
        return new AuditingConfig.LoggerConfig();
    }

    public IWmQueueConfig createQueueConfig()
    {
        return new AuditingConfig.QueueConfig();
    }

    public IWmDestinationConfig createDestinationConfig()
    {
        return new AuditingConfig.DestinationConfig();
    }

    public IWmRolloverConfig createRolloverConfig()
    {
        return new AuditingConfig.RolloverConfig();
    }

    public IWmQueueProvider createQueueProvider()
    {
        return new AuditingConfig.QueueProvider(IWmQueueProvider.QueueProviderType.LWQ, null, 1);
    }

    public IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType type, String uri,
            int numReaderThreads)
    {
        return new AuditingConfig.QueueProvider(type, uri, numReaderThreads);
    }

    // ---- administrator ----

    public synchronized boolean isAuditingStarted()
    {
        return started;
    }

    public synchronized IWmAuditingConfig getConfiguration()
    {
        if (config == null) {
            configure(readAuditingConfig(CONFIG_FILE));
        }
        return config;
    }

    public synchronized void configure(IWmAuditingConfig newConfig)
    {
        AuditingConfig c = newConfig instanceof AuditingConfig ? (AuditingConfig) newConfig
                : AuditingConfig.copy(newConfig);
        Map<String, AuditDestination> dests = new HashMap<String, AuditDestination>();
        Map<String, AuditDestination> oldDests = new HashMap<String, AuditDestination>(destinations);
        for (IWmDestinationConfig d : c.getDestinations()) {
            AuditDestination old = oldDests.get(d.getName());
            String oldUri = old == null ? null : old.getConfiguration().getUri();
            if (old != null && oldUri != null && oldUri.equals(d.getUri())) {
                old.reconfigure(d);
                oldDests.remove(d.getName());
                dests.put(d.getName(), old);
            } else {
                dests.put(d.getName(), new AuditDestination(d, this));
            }
        }
        destinations = dests;
        for (AuditDestination d : oldDests.values()) {
            d.close();
        }
        Map<String, AuditQueue> keep = new HashMap<String, AuditQueue>();
        for (IWmQueueConfig q : c.getQueues()) {
            int cap = q.getMaxSize() == 0 ? c.getDefaultMaxSize() : q.getMaxSize();
            AuditQueue rq = queues.remove(q.getName());
            if (rq == null) {
                rq = new AuditQueue(q, cap, c.getReadTimeout(), this);
            } else {
                rq.reconfigure(q, c.getReadTimeout());
            }
            keep.put(q.getName(), rq);
        }
        for (AuditQueue gone : queues.values()) {
            gone.stop();
        }
        queues.clear();
        queues.putAll(keep);
        Map<String, AuditLoggerImpl> lg = new HashMap<String, AuditLoggerImpl>();
        for (IWmLoggerConfig l : c.getLoggers()) {
            lg.put(l.getName(), new AuditLoggerImpl(l, this));
        }
        loggers = lg;
        config = c;
        started = true;
    }

    public void setFileDateFormat(String pattern, TimeZone timeZone)
    {
        new SimpleDateFormat(pattern); // rejects a bad pattern now
        fileTimeZone = timeZone;
        fileDatePattern = pattern;
    }

    SimpleDateFormat newFileDateFormat()
    {
        String p = fileDatePattern;
        SimpleDateFormat df = new SimpleDateFormat(p == null ? AuditDestination.DEFAULT_DATE_FORMAT : p);
        TimeZone tz = fileTimeZone;
        df.setTimeZone(p == null || tz == null ? TimeZone.getTimeZone("GMT") : tz);
        return df;
    }

    public synchronized IWmAuditQueueAdmin getAuditQueueAdmin(String queueName)
    {
        getConfiguration();
        return queues.get(queueName);
    }

    public synchronized IWmAuditDestinationAdmin getAuditDestinationAdmin(String destinationName)
    {
        getConfiguration();
        return destinations.get(destinationName);
    }

    public void setDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener)
    {
        dbListener = listener;
    }

    IWmAuditDatabaseDestinationListener getDatabaseDestinationListener()
    {
        return dbListener;
    }

    // ---- logger provider ----

    public synchronized IWmAuditLogger getAuditLogger(String loggerName)
    {
        getConfiguration();
        return loggers.get(loggerName);
    }

    // ---- for loggers and queues ----

    synchronized AuditDestination destination(String name)
    {
        return name == null ? null : destinations.get(name);
    }

    synchronized AuditQueue queue(String name)
    {
        return name == null ? null : queues.get(name);
    }

    /** A record that its queue could not deliver goes to the failed-audit file, else to stderr. */
    void failed(AuditRecord rec, String queueName, Exception cause)
    {
        AuditDestination failed = destination(FAILED_DESTINATION);
        if (failed != null && !failed.getConfiguration().isDataSource()) {
            try {
                failed.write(rec);
                return;
            } catch (IOException e) {
                // fall through
            }
        }
        System.err.println("Audit record " + rec.type.getName() + " of queue " + queueName + " lost: "
                + (cause == null ? "" : cause.getMessage()));
    }
}
