package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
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
import java.net.InetAddress;

/**
 * The <code>Configurator</code> holds the publish-subscribe settings of the server, kept in
 * config/dispatch.cnf: whether a Broker is configured, the client prefix, the Broker transport
 * endpoints, the processing properties of triggers and publishing, the inbound marks and the
 * store migration state. Changed Broker settings are written to the file at once and take effect
 * at the next start.
 */
public class Configurator {

    public static final String CONFIG_FILE = "dispatch.cnf";

    public static final String KEY_BROKER_CONFIGURED = "BROKERCONFIGURATION";
    public static final String KEY_CLIENT_PREFIX = "CLIENTPREFIX";
    public static final String KEY_CLIENT_PREFIX_SHARED = "isClientPrefixShared";
    public static final String KEY_TRANSPORTS = "TRANSPORTS";
    public static final String KEY_BROKER_FACTORY = "BROKERTRANSPORTFACTORY";
    public static final String KEY_ENDPOINTS = "ENDPOINTS";
    public static final String KEY_DEFAULT_ENDPOINT = "DEFAULT_ENDPOINT";
    public static final String KEY_PROCESSORS = "PROCESSORS";
    public static final String KEY_HIGH_MARK = "DEFAULTHIGHMARK";
    public static final String KEY_LOW_MARK = "DEFAULTLOWMARK";
    public static final String KEY_STORE_MIGRATED = "DEFAULTSTOREMIGRATED";
    public static final String KEY_MIGRATING_STATE = "MIGRATINGSTATE";
    public static final String KEY_EXACTLY_ONCE = "EXACTLYONCE";

    private static final int DEFAULT_HIGH_MARK = 10;
    private static final int DEFAULT_LOW_MARK = 4;

    private static IData _config;
    private static boolean _transportPropsUpdated = false;
    private static String _hostId;

    private Configurator() {
    }

    /**
     * Without a conf directory the file name is resolved against the working directory.
     */
    private static File getConfigFile() {
        File dir = Server.getConfDir();
        return dir == null ? new File(CONFIG_FILE) : new File(dir, CONFIG_FILE);
    }

    /**
     * Reads dispatch.cnf, or makes the defaults when it is absent or unreadable.
     */
    private static synchronized IData config() {
        // The file is read once per process. Every getter and setter shares this one cached
        // document, so a value put in memory is seen at once, even when writing it to the file
        // fails.
        if (_config == null) {
            File file = getConfigFile();
            if (file.exists()) {
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    _config = new IDataXMLCoder().decode(in);
                } catch (Exception e) {
                    JournalLogger.logError(998, 99, "Unable to read " + file + ": " + e);
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (IOException e) { }
                    }
                }
            }
            if (_config == null) {
                _config = createDefaults();
                // Defaults are written only when there is no file, so an unreadable file is not
                // replaced here. The next setter that saves writes the in-memory defaults over it.
                if (!file.exists()) {
                    try {
                        // _config is set before save() because save() encodes whatever _config
                        // holds.
                        save();
                    } catch (IOException e) {
                        JournalLogger.logError(998, 99, "Unable to write " + file + ": " + e);
                    }
                }
            }
        }
        return _config;
    }

    /**
     * The layout is TRANSPORTS, then BROKERTRANSPORTFACTORY, then ENDPOINTS, then
     * DEFAULT_ENDPOINT. Numbers and flags are kept as strings and parsed by getInt and
     * Boolean.valueOf.
     */
    private static IData createDefaults() {
        IData cfg = IDataFactory.create();
        IDataCursor c = cfg.getCursor();
        IDataUtil.put(c, KEY_BROKER_CONFIGURED, "false");
        IDataUtil.put(c, KEY_CLIENT_PREFIX, defaultClientPrefix());
        IDataUtil.put(c, KEY_CLIENT_PREFIX_SHARED, "false");

        IData endpoint = IDataFactory.create();
        IDataCursor ec = endpoint.getCursor();
        IDataUtil.put(ec, "brokerHost", "localhost:6849");
        IDataUtil.put(ec, "brokerName", "");
        IDataUtil.put(ec, "clientGroupName", "IntegrationServer");
        // The client names use the same prefix as CLIENTPREFIX. For example, host ID "host1_5555"
        // gives "host1_5555_AdminClient".
        IDataUtil.put(ec, "CLIENTS", clients(defaultClientPrefix()));
        ec.destroy();
        IData endpoints = IDataFactory.create();
        IDataCursor epc = endpoints.getCursor();
        IDataUtil.put(epc, KEY_DEFAULT_ENDPOINT, endpoint);
        epc.destroy();
        IData factory = IDataFactory.create();
        IDataCursor fc = factory.getCursor();
        IDataUtil.put(fc, "CLASS", BrokerTransportFactory.class.getName());
        IDataUtil.put(fc, KEY_ENDPOINTS, endpoints);
        fc.destroy();
        IData transports = IDataFactory.create();
        IDataCursor tc = transports.getCursor();
        IDataUtil.put(tc, KEY_BROKER_FACTORY, factory);
        tc.destroy();
        IDataUtil.put(c, KEY_TRANSPORTS, transports);

        IData processors = IDataFactory.create();
        IDataCursor pc = processors.getCursor();
        IDataUtil.put(pc, "TRIGGERUSER", "Administrator");
        IDataUtil.put(pc, "TIMEWAITFORGETEVENTS", "5000");
        IDataUtil.put(pc, "RETRYCOUNT", "3");
        IDataUtil.put(pc, "RETRYINTERVAL", "10000");
        pc.destroy();
        IDataUtil.put(c, KEY_PROCESSORS, processors);
        IDataUtil.put(c, KEY_HIGH_MARK, String.valueOf(DEFAULT_HIGH_MARK));
        IDataUtil.put(c, KEY_LOW_MARK, String.valueOf(DEFAULT_LOW_MARK));
        IDataUtil.put(c, KEY_STORE_MIGRATED, "false");
        IDataUtil.put(c, KEY_MIGRATING_STATE, "0");
        c.destroy();
        return cfg;
    }

    /** The Broker clients of an endpoint, named by the client prefix: admin, default and request/reply. */
    private static IData clients(String prefix) {
        IData clients = IDataFactory.create();
        IDataCursor c = clients.getCursor();
        // Only the admin client gets a clientType. The default and request/reply clients are empty
        // documents.
        IDataUtil.put(c, prefix + "_AdminClient", IDataFactory.create(
                new Object[][] { { "clientType", String.valueOf(BrokerTransportFactory.TRANSPORT_BROKER_ADMIN) } }));
        IDataUtil.put(c, prefix + "_DefaultClient", IDataFactory.create());
        IDataUtil.put(c, prefix + "_RequestReplyClient", IDataFactory.create());
        c.destroy();
        return clients;
    }

    private static String defaultClientPrefix() {
        return getHostId();
    }

    /**
     * The whole configuration is written each time, so every value put in memory since the last
     * write is saved too.
     */
    private static synchronized void save() throws IOException {
        File file = getConfigFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            new IDataXMLCoder().encode(out, _config);
        } finally {
            out.close();
        }
    }

    private static String getString(String key, String def) {
        IDataCursor c = config().getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v == null ? def : v;
    }

    /**
     * A write failure is only logged. The new value stays in memory, so getters return it even
     * though the file may still hold the old one.
     */
    private static synchronized void putAndSave(String key, Object value) {
        IDataCursor c = config().getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
        try {
            save();
        } catch (IOException e) {
            JournalLogger.logError(998, 99, "Unable to write " + CONFIG_FILE + ": " + e);
        }
    }

    /** Puts the value and writes the configuration file; a write failure is thrown. */
    private static synchronized void putAndStore(String key, Object value) throws IOException {
        // Runs under the class lock, like save(). When save() throws, the value stays set in
        // memory.
        IDataCursor c = config().getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
        save();
    }

    /**
     * Surrounding blanks are ignored; text that is not a number gives the default. For example, "
     * 12 " gives 12 and "abc" gives def.
     */
    private static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------ Broker

    /** True when a Broker is configured for publish-subscribe. */
    public static boolean isBrokerConfigured() {
        // Boolean.valueOf is true only for "true", ignoring case. Any other text, such as "yes",
        // reads as false.
        return Boolean.valueOf(getString(KEY_BROKER_CONFIGURED, "false").trim()).booleanValue();
    }

    /** The prefix of the Broker client IDs of this server. */
    public static String getClientPrefix() {
        return getString(KEY_CLIENT_PREFIX, defaultClientPrefix());
    }

    public static boolean isClientPrefixShared() {
        return Boolean.valueOf(getString(KEY_CLIENT_PREFIX_SHARED, "false").trim()).booleanValue();
    }

    /** True when this server is one of a cluster (watt.server.cluster.enabled). */
    public static boolean isISClustered() {
        return Config.getBooleanProperty(false, "watt.server.cluster.enabled");
    }

    public static boolean isISClusteredOrClientPrefixShared() {
        return isISClustered() || isClientPrefixShared();
    }

    /** Exactly-once processing needs the document history; on unless switched off in dispatch.cnf. */
    public static boolean isExactlyOnceSupported() {
        // Unlike the other flags this one defaults to true when the key is absent. Any stored
        // value other than "true" switches it off.
        return Boolean.valueOf(getString(KEY_EXACTLY_ONCE, "true").trim()).booleanValue();
    }

    /** The transport settings as stored in dispatch.cnf (the TRANSPORTS document). */
    public static IData getTransportProps() {
        IDataCursor c = config().getCursor();
        IData t = IDataUtil.getIData(c, KEY_TRANSPORTS);
        c.destroy();
        // When TRANSPORTS is absent, the empty document returned is not part of the configuration.
        // Changes to it are lost unless it is put back, as setDefaultEndpoint does.
        return t == null ? IDataFactory.create() : t;
    }

    /** True when the Broker settings were changed since the server started. */
    public static boolean isTransportPropsUpdated() {
        // Only the three-argument updateBrokerSettings sets this flag. Nothing here clears it.
        return _transportPropsUpdated;
    }

    /**
     * Stores the default endpoint properties of the Broker transport factory.
     */
    public static synchronized void updateBrokerSettings(IData endpointProps) throws IOException {
        // This overload keeps the client prefix and the broker flag as they are and does not set
        // _transportPropsUpdated.
        setDefaultEndpoint(endpointProps);
        save();
    }

    /**
     * Stores new Broker settings, whether a Broker is configured and the client prefix; they take
     * effect at the next start.
     */
    public static synchronized void updateBrokerSettings(IData endpointProps, String isBrokerConfigured,
                                                         String clientPrefix) throws IOException {
        IDataCursor c = config().getCursor();
        // A null or empty prefix keeps the current one.
        if (clientPrefix != null && clientPrefix.length() > 0) {
            IDataUtil.put(c, KEY_CLIENT_PREFIX, clientPrefix);
        }
        if (endpointProps != null) {
            IDataCursor ec = endpointProps.getCursor();
            // The shared-prefix flag given inside the endpoint properties is copied to the top
            // level. It also stays in the stored endpoint.
            String shared = IDataUtil.getString(ec, KEY_CLIENT_PREFIX_SHARED);
            ec.destroy();
            if (shared != null) {
                IDataUtil.put(c, KEY_CLIENT_PREFIX_SHARED, shared);
            }
            // This must come after the prefix is put: setDefaultEndpoint names the endpoint's
            // clients with getClientPrefix().
            setDefaultEndpoint(endpointProps);
        }
        if (isBrokerConfigured != null) {
            IDataUtil.put(c, KEY_BROKER_CONFIGURED, isBrokerConfigured);
        }
        c.destroy();
        // The flag is set before the write, so it reads true even when save() throws.
        _transportPropsUpdated = true;
        save();
    }

    /**
     * Creates any missing factory or endpoints level and keeps a CLASS that is already set. The
     * caller's document gets CLIENTS added and becomes the stored default endpoint.
     */
    private static void setDefaultEndpoint(IData endpointProps) {
        IData transports = getTransportProps();
        IDataCursor tc = transports.getCursor();
        IData factory = IDataUtil.getIData(tc, KEY_BROKER_FACTORY);
        if (factory == null) {
            factory = IDataFactory.create();
            IDataUtil.put(tc, KEY_BROKER_FACTORY, factory);
        }
        tc.destroy();
        IDataCursor fc = factory.getCursor();
        if (IDataUtil.getString(fc, "CLASS") == null) {
            IDataUtil.put(fc, "CLASS", BrokerTransportFactory.class.getName());
        }
        IData endpoints = IDataUtil.getIData(fc, KEY_ENDPOINTS);
        if (endpoints == null) {
            endpoints = IDataFactory.create();
            IDataUtil.put(fc, KEY_ENDPOINTS, endpoints);
        }
        fc.destroy();
        // the endpoint's clients are named by the current client prefix
        IDataCursor pc = endpointProps.getCursor();
        // Any CLIENTS the caller passed is replaced.
        IDataUtil.put(pc, "CLIENTS", clients(getClientPrefix()));
        pc.destroy();
        IDataCursor epc = endpoints.getCursor();
        IDataUtil.put(epc, KEY_DEFAULT_ENDPOINT, endpointProps);
        epc.destroy();
        IDataCursor c = config().getCursor();
        IDataUtil.put(c, KEY_TRANSPORTS, transports);
        c.destroy();
    }

    /** The handle under which a Broker password is kept in the outbound password store. */
    public static String constructPasswordHandle(String whichPassword) {
        // For example, "keystore" gives "wm.is.admin.broker.keystore".
        return "wm.is.admin.broker." + whichPassword;
    }

    // ------------------------------------------------------------------ processing

    /** The processing properties (trigger user, retries, wait between getEvents). */
    public static IData getProcessorProps() {
        IDataCursor c = config().getCursor();
        IData p = IDataUtil.getIData(c, KEY_PROCESSORS);
        // A missing PROCESSORS is added in memory only. The returned document is the live one, so
        // the caller's changes reach the file only with a later save.
        if (p == null) {
            p = IDataFactory.create();
            IDataUtil.put(c, KEY_PROCESSORS, p);
        }
        c.destroy();
        return p;
    }

    /** An ID of this server: host name and primary port. */
    public static synchronized String getHostId() {
        // Computed once per process. A later change of the host name or port is not reflected.
        if (_hostId == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "localhost";
            }
            // Only the first label of a qualified name is kept, so "host1.domain" becomes "host1".
            // Because of dot > 0, a name that starts with a dot is kept whole.
            int dot = host.indexOf('.');
            if (dot > 0) {
                host = host.substring(0, dot);
            }
            String port = Config.getProperty("5555", "watt.server.port");
            // For example, "host1_5555".
            _hostId = host + "_" + port;
        }
        return _hostId;
    }

    public static boolean isInboundQueuingOn() {
        return Config.getBooleanProperty(false, "watt.server.dispatcher.inboundQueuing");
    }

    public static int getDefaultHighMark() {
        return getInt(KEY_HIGH_MARK, DEFAULT_HIGH_MARK);
    }

    /** Sets the high mark of the dispatcher store and writes the configuration file. */
    public static void setDefaultHighMark(int mark) throws IOException {
        putAndStore(KEY_HIGH_MARK, String.valueOf(mark));
    }

    public static int getDefaultLowMark() {
        return getInt(KEY_LOW_MARK, DEFAULT_LOW_MARK);
    }

    /** Sets the low mark of the dispatcher store and writes the configuration file. */
    public static void setDefaultLowMark(int mark) throws IOException {
        putAndStore(KEY_LOW_MARK, String.valueOf(mark));
    }

    public static boolean getDefaultStoreMigrationStatus() {
        return Boolean.valueOf(getString(KEY_STORE_MIGRATED, "false").trim()).booleanValue();
    }

    public static void setDefaultStoreMigrationStatus(boolean migrated) {
        // A write failure is only logged here, whereas the mark setters throw it.
        putAndSave(KEY_STORE_MIGRATED, String.valueOf(migrated));
    }

    /** The state of the store migration: 0 none, 1 requested, 2 migrating, 3 done. */
    public static int getMigratingState() {
        // An absent or unparsable value reads as 0.
        return getInt(KEY_MIGRATING_STATE, 0);
    }

    public static void setMigratingState(int state) {
        putAndSave(KEY_MIGRATING_STATE, String.valueOf(state));
    }

    /** Percentage of the server thread pool that trigger document retrieval may use. */
    public static int getMaxInboundReaderThreads() {
        return Config.getPositiveIntProperty(100, "watt.server.broker.inbound.maxThreads");
    }

    /** Percentage of the server thread pool that trigger execution may use. */
    public static int getMaxTriggerExecutionThreads() {
        return Config.getPositiveIntProperty(100, "watt.server.trigger.maxExecutionThreads");
    }

    /** Throttle (percent) of the trigger execution threads. */
    public static int getTiggerExecutionThreadsThrottle() {
        return Config.getPositiveIntProperty(100, "watt.server.trigger.executionThreadsThrottle");
    }

    /** Throttle (percent) of the trigger document stores' capacity. */
    public static int getTriggerDocumentStoreThrottle() {
        return Config.getPositiveIntProperty(100, "watt.server.trigger.documentStoreThrottle");
    }

    /** Sleeps the given number of seconds. */
    public static void sleep(int seconds) {
        try {
            // The multiplication is done in long, so large values do not overflow int. For
            // example, 3,000,000 s gives 3,000,000,000 ms, which is above the int range.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is restored so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
