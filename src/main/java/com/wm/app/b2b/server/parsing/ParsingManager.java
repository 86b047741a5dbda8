/*
 * Keeps one process-wide set of XML parsing settings, backed by a config file under the server
 * home, together with the XMLStoreEhcacheImpl built from those settings. Construction reads
 * config/parsing.cnf, or uses built-in defaults when the file is absent, and then writes the
 * settings straight back, so the file exists after the first start. initialize creates the
 * singleton and then runs initStore, which parses the size strings, pushes them into a new store
 * and initializes it; initializeOffline only loads settings and leaves the store null. Setters
 * change only the in-memory strings and flags: they reach the store on restart and reach the file
 * on saveSettings or delete.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.app.b2b.server.Server;
import com.wm.cacheddom.XMLStore;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * This class is the singleton manager that manages shared resources
 * pertaining to XML parsing.
 */
public class ParsingManager {

    public static final String DEFAULT_PARTITION_BYTES = "defaultPartitionBytes";
    public static final String USE_CACHE               = "useCache";
    public static final String MAX_HEAP_BYTES          = "maximumHeapBytes";
    public static final String MAX_DOC_BYTES           = "maximumDocBytes";
    public static final String USE_BIG_MEM             = "useBigMemory";
    public static final String MAX_BIG_MEM             = "maximumBigMemoryBytes";
    public static final String CONFIG_DIR              = "config";
    public static final String CONFIG_FILENAME         = "parsing.cnf";

    /**
     * Raw setting strings such as "20k", "40%" or "200m". They are kept unparsed so that getValues
     * and the file round-trip exactly what was configured, and they are converted to bytes only in
     * initStore.
     */
    String defaultPartition;
    String maxHeapBytes;
    String maxDocBytes;
    String maxBigMem;
    boolean useBigMemory;
    boolean useCache;

    /**
     * Built-in defaults, used when no config file exists and by delete; isSetToDefault compares
     * against these exact strings.
     */
    private static String DEFAULT_DEFAULTPARTITION = "20k";
    private static String DEFAULT_MAXHEAPBYTES     = "40%";
    private static String DEFAULT_MAXDOCBYTES      = "20%";
    private static String DEFAULT_MAXBIGMEM        = "200m";
    private static boolean DEFAULT_USECACHE        = false;
    private static boolean DEFAULT_USEBIGMEM       = false;

    /**
     * Binary multipliers for the k, m and g suffixes: 1024, 1024 squared and 1024 cubed.
     */
    private static final int K      = 1024;
    private static final int M      = 1048576;
    private static final int G      = 1073741824;

    private static ParsingManager singleton;

    XMLStoreEhcacheImpl xmlStore;

    /**
     * Returns null until initialize or initializeOffline has run, and again after shutdown.
     */
    public static ParsingManager getInstance() {
        return singleton;
    }

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private String configFile;

    /**
     * Builds home/config/parsing.cnf with the platform separator. loadSettings must run here so
     * that every field is set before initStore reads them.
     */
    private ParsingManager(File rootDir) throws IOException {
        StringBuilder sb = new StringBuilder();
        configFile = sb.append(rootDir).append(FILE_SEPARATOR).append(CONFIG_DIR).append(FILE_SEPARATOR).append(CONFIG_FILENAME).toString();
        loadSettings();
    }

    /**
     * Needs an existing singleton, or getInstance() yields null and this throws
     * NullPointerException; after initializeOffline alone it returns null because no store was
     * built.
     */
    public static XMLStore getSystemXMLStore()
    {
        return getInstance().getXMLStore();
    }

    public XMLStore getXMLStore()
    {
        return xmlStore;
    }

    /**
     * The singleton is created only once, but initStore runs on every call, so each call builds a
     * fresh store from the current settings and replaces the previous reference.
     */
    public synchronized static void initialize() throws IOException, PasswordManagerException {
        if (singleton == null) {
            singleton = new ParsingManager(Server.getHomeDir());
        }
        if (singleton != null) {
            singleton.initStore();
        }
    }

    /**
     * Every setting is pushed before xmlStore.initialize(), because the store ignores setUseCache,
     * setUseBigMemory and setBigMemoryBytes once it is initialized.
     */
    private void initStore() {
        if (! useCache) {
            // With caching off, the store gets no Ehcache configuration. Its own useCache flag
            // stays false, so its initialize skips building a cache.
            xmlStore = new XMLStoreEhcacheImpl(null, null);
        }
        else {
            xmlStore = new XMLStoreEhcacheImpl();
        }

        int scale = 1;
        // Only the k/K and m/M suffixes are recognized for the partition size; anything else is
        // read as plain bytes.
        String dp = defaultPartition.trim();
        if (dp.endsWith("k") || dp.endsWith("K")) {
            //defaultpartition is in Kbytes
            dp = dp.substring(0, dp.length() - 1);
            scale = K;
        }
        else if (dp.endsWith("m") || dp.endsWith("M")) {
            //defaultpartition is in Mbytes
            dp = dp.substring(0, dp.length() - 1);
            scale = M;
        }

         // Unparseable numbers fall back to 10000 before scaling. "20k" gives 20 * 1024 = 20480,
         // while "20 k" leaves "20 ", which fails to parse and gives 10000 * 1024 = 10240000. The
         // product is an int, so it must stay below 2^31.
         int dpsize = parseInt(dp, 10000) * scale;

        xmlStore.setDefaultPartitionBytes(dpsize);


        // The heap, document and big-memory limits are parsed only when caching is on; otherwise
        // the store keeps its own values for them.
        if (useCache) {       

            scale = 1;
            //If we are here, ehcache might actually be used
            String mhb = maxHeapBytes.trim();
            // A trailing % makes the value a share rather than a byte count. For example, "40%"
            // passes 40 to setSystemSharePct, and a bad percentage falls back to 40.
            if (mhb.endsWith("%")) {
                mhb = mhb.substring(0, mhb.length() - 1);
                long mhbpct = parseLong(mhb, 40);
                xmlStore.setSystemSharePct((int)mhbpct);
            }
            else {
                if (mhb.endsWith("k") || mhb.endsWith("K")) {
                //maxheapbytes is in Kbytes
                    mhb = mhb.substring(0, mhb.length() - 1);
                    scale = K;
                }
                else if (mhb.endsWith("m") || mhb.endsWith("M")) {
                //maxheapbytes is in Mbytes
                    mhb = mhb.substring(0, mhb.length() - 1);
                    scale = M;
                }
                else if (mhb.endsWith("g") || mhb.endsWith("G")) {
                //maxheapbytes is in Gbytes
                    mhb = mhb.substring(0, mhb.length() - 1);
                    scale = G;
                }
                // Here a parse failure falls back to 1 GiB before scaling. The product is a long,
                // so "512m" yields 512 * 1048576 = 536870912 bytes.
                long mhbsize = parseLong(mhb, (1 * G)) * scale;
                xmlStore.setMaxSystemLocalBytes(mhbsize);
            }

            scale = 1;
            String mdb = maxDocBytes.trim();
            // Same scheme as the heap limit: "20%" sets the document share to 20, while a byte
            // value sets an absolute per-document limit; a bad percentage falls back to 20.
            if (mdb.endsWith("%")) {
                mdb = mdb.substring(0, mdb.length() - 1);
                long mdbpct = parseLong(mdb, 20);
                xmlStore.setDocumentSharePct((int)mdbpct);
            }
            else {
                //is the setting for max doc bytes KB, MB, or GB?
                if (mdb.endsWith("k") || mdb.endsWith("K")) {
                //maxdocbytes is in Kbytes
                    mdb = mdb.substring(0, mdb.length() - 1);
                    scale = K;
                }
                else if (mdb.endsWith("m") || mdb.endsWith("M")) {
                //maxdocbytes is in Mbytes
                    mdb = mdb.substring(0, mdb.length() - 1);
                    scale = M;
                }
                else if (mdb.endsWith("g") || mdb.endsWith("G")) {
                //maxdocbytes is in Gbytes
                    mdb = mdb.substring(0, mdb.length() - 1);
                    scale = G;
                }
                long mdbsize = parseLong(mdb, (1 * G)) * scale;
                xmlStore.setMaxDocumentBytes(mdbsize);
            }

            scale = 1;
            // Unlike the heap and document limits, no % or g suffix is handled here. "200m" gives
            // 209715200 bytes, but "1g" fails to parse and becomes the 1 GiB fallback times 1.
            String mbm = maxBigMem.trim();
            //is the setting for max big memory KB or MB?
            if (mbm.endsWith("k") || mbm.endsWith("K")) {
            //maxbigmem is in Kbytes
                mbm = mbm.substring(0, mbm.length() - 1);
                scale = K;
            }
            else if (mbm.endsWith("m") || mbm.endsWith("M")) {
            //maxbigmem is in Mbytes
                mbm = mbm.substring(0, mbm.length() - 1);
                scale = M;
            }

            long mbmsize = parseLong(mbm, (1 * G)) * scale;
            xmlStore.setBigMemoryBytes(mbmsize);

            // Only this path turns the store's cache flag on, so a store built with caching off
            // never creates an Ehcache cache.
            xmlStore.setUseCache(true);

        }

        xmlStore.setUseBigMemory(useBigMemory);
        // Disk overflow and off-heap storage are exclusive: disk swap is requested only when big
        // memory is off.
        xmlStore.setOverflowToDisk(! useBigMemory);

        xmlStore.initialize();
    }

    /**
     * Logs the peak off-heap usage in millions of bytes, truncated to int, then passes wait
     * through to the store's shutdown. The reference is cleared, so getXMLStore returns null until
     * initStore runs again.
     */
    private void shutdownStore(boolean wait) {
        int pbm = (int)(xmlStore.getPeakBigMemoryUsage()/1000000);
        JournalLogger.logInfo(4, 42, Integer.valueOf(pbm));
        xmlStore.shutdown(wait);
        xmlStore = null;
    }

    /**
     * Initializes the parsing manager singleton outside of server context.
     * @param rootDir the server's home directory
     * @throws IOException if the config file cannot be read or written
     * @throws PasswordManagerException - currently never thrown
     */
    public synchronized static void initializeOffline(File rootDir) throws IOException, PasswordManagerException
    {
        if (null == singleton) {
            singleton = new ParsingManager(rootDir);
        }
    }


    /**
     * Loads configuration settings from the config file.
     *
     * @throws IOException if the configuration file exists but cannot be read
     */
    private void loadSettings() throws IOException {
       // A missing file means defaults are used. A read failure is logged with the exception text
       // and the path and then rethrown, so the constructor fails and initialize leaves the
       // singleton unset.
       File configFile = new File(this.configFile);
       Values vals = null;
       if(configFile.exists()) {
            try {
                XMLCoder coder = new XMLCoder();
                vals = coder.readFromFile(configFile);
            } catch (IOException e) {
                Object[] o = { e.toString(), configFile.toString() };
                JournalLogger.logDebug(17, 14, o);
                throw e;
            }
            maxHeapBytes = vals.getString(MAX_HEAP_BYTES);
            maxDocBytes = vals.getString(MAX_DOC_BYTES);
            maxBigMem = vals.getString(MAX_BIG_MEM);
            defaultPartition = vals.getString(DEFAULT_PARTITION_BYTES);
            useBigMemory = vals.getBoolean(USE_BIG_MEM);
            useCache = vals.getBoolean(USE_CACHE);

        } else {
            defaultPartition = DEFAULT_DEFAULTPARTITION;
            maxHeapBytes = DEFAULT_MAXHEAPBYTES;
            maxDocBytes = DEFAULT_MAXDOCBYTES;
            maxBigMem = DEFAULT_MAXBIGMEM;
            useCache = DEFAULT_USECACHE;
            useBigMemory = DEFAULT_USEBIGMEM;
        }
        // Runs on both branches, so every load rewrites or creates the file with the loaded or
        // default values.
        saveSettings();
    }

    /**
     * Saves the configuration settings to the config file.
     * @throws IOException if the config file cannot be written
     */
    public void saveSettings() throws IOException {
        XMLCoder coder = new XMLCoder();
        File configFile = new File(this.configFile);
        // Writes the current in-memory values, including setter changes not yet applied by
        // restart; the running store is not touched.
        coder.writeToFile(configFile, getValues());
    }

    /**
     * Returns a Values instances which represents the configuration settings.
     * @return the configuration Values
     */
    public Values getValues() {
        // Booleans are stored as "true"/"false" strings under the same keys that loadSettings
        // reads, so a save followed by a load restores the same settings.
        Values v = new Values();
        v.put(MAX_BIG_MEM, maxBigMem);
        v.put(USE_CACHE, String.valueOf(useCache));
        v.put(USE_BIG_MEM, String.valueOf(useBigMemory));
        v.put(MAX_HEAP_BYTES, maxHeapBytes);
        v.put(MAX_DOC_BYTES, maxDocBytes);
        v.put(DEFAULT_PARTITION_BYTES, defaultPartition);
        return v;
    }

    /**
     * Null when there is no store or when the store initialized without error; otherwise it is the
     * message of the exception that disabled caching.
     */
    public String getInitFailureMessage()
    {
        if (xmlStore==null) return null;
        return xmlStore.getInitializationFailureMessage();
    }
    /**
     * Shuts down the Ehcache instances if appropriate, and then shuts
     * down this singleton.
     */
    public static void shutdown() {
        // The store is shut down without waiting. Clearing the singleton lets a later initialize
        // build a new manager that rereads the config file.
        if (singleton != null) {
            singleton.shutdownStore(false);
            singleton.configFile = null;
            singleton = null;
        }

    }

    /**
     * Applies changed settings to a running system. The peaks are read first because the new store
     * starts at zero; the old store is then shut down with waiting, initStore rebuilds from the
     * current fields, and the saved peaks are copied onto the new store.
     */
    public void restart()
    {
        long pbm = xmlStore.getPeakBigMemoryUsage();
        int psb = xmlStore.getPeakSystemLocalKBytes();
        int pdb = xmlStore.getPeakDocumentLocalKBytes();
        shutdownStore(true);
        initStore();
        xmlStore.setPeakBigMemoryUsage(pbm);
        xmlStore.setPeakDocumentLocalKBytes(pdb);
        xmlStore.setPeakSystemLocalKBytes(psb);
    }

    /**
     * Like the setters below, this changes only the field: the running store picks it up on
     * restart, and the file on saveSettings.
     */
    public void toggleBigMemory()
    {
        useBigMemory=(!useBigMemory);
    }

    public void setBigMemory(boolean b)
    {
        useBigMemory=b;
    }

    public boolean useBigMemory()
    {
        return useBigMemory;
    }

    public void toggleUseCache()
    {
        useCache = (!useCache);
    }
    public void setUseCache(boolean b)
    {
        useCache = b;
    }

    public boolean useCache()
    {
        return useCache;
    }

    public void setMaximumBigMemory(String maxBig)
    {
        maxBigMem = maxBig;
    }

    public void setMaximumHeapBytes(String maxHeap)
    {
        maxHeapBytes = maxHeap;
    }
    public void setMaximumDocBytes(String maxDoc)
    {
        maxDocBytes = maxDoc;
    }

    public void setDefaulPartitionBytes(String defPart)
    {
        defaultPartition = defPart;
    }

    public String getMaximumBigMemoy()
    {

        return maxBigMem;
    }

    public String getMaximumHeapBytes()
    {
        return maxHeapBytes;
    }

    public String getMaxDocBytes()
    {
        return maxDocBytes;
    }

    public String getDefaultPartitionBytes()
    {
        return defaultPartition;
    }

    /**
     * Returns defVal whenever s is not a plain decimal long, for example "1.5" or "12 "; a leading
     * sign is accepted.
     */
    private long parseLong(String s, long defVal) {
        long res = defVal;
            try {
                res = Long.parseLong(s);
            } catch (NumberFormatException nfe) {
            }
        return res;
    }

    private int parseInt(String s, int defVal) {
        int res = defVal;
        try {
            res = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
        }
        return res;
    }

    /**
     * Reads the parsed value from the store, for example 20480 for "20k". It therefore needs
     * initStore to have run, and it reflects the last start or restart rather than later setter
     * changes.
     */
    public int getDefaultPartitionBytesAsInt()
    {

        return xmlStore.getDefaultPartitionBytes();
    }

    /**
     * Resets every setting to the built-in defaults and saves them; the running store keeps its
     * old configuration until restart.
     */
    public void delete() throws IOException
    {
            defaultPartition = DEFAULT_DEFAULTPARTITION;
            maxHeapBytes = DEFAULT_MAXHEAPBYTES;
            maxDocBytes = DEFAULT_MAXDOCBYTES;
            maxBigMem = DEFAULT_MAXBIGMEM;
            useCache = DEFAULT_USECACHE;
            useBigMemory = DEFAULT_USEBIGMEM;
            saveSettings();
    }

    public boolean isSetToDefault()
    {
        // Compares the raw strings, so "20K" is not reported as default even though it parses to
        // the same 20480 bytes.
        return defaultPartition.equals(DEFAULT_DEFAULTPARTITION) &&
               maxHeapBytes.equals(DEFAULT_MAXHEAPBYTES) &&
               maxDocBytes.equals(DEFAULT_MAXDOCBYTES) &&
               maxBigMem.equals(DEFAULT_MAXBIGMEM) &&
               useCache == DEFAULT_USECACHE &&
               useBigMemory == DEFAULT_USEBIGMEM;
    }
}
