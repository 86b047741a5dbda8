/*
 * Loads the XA recovery store configuration from an IData XML file and keeps it in static fields.
 * If the file is missing, a default configuration with two stores is built and written to that
 * file first. The default store and the unresolved store are each a record with NAME,
 * PERSISTENCEMODE, a PROPERTIES subset of fsdata settings and an ENDPOINT holding a CONSUMER. One
 * of the init methods must run before any accessor, because the accessors read _configData and the
 * setters use _coder without checking them. Each setter changes one property and then rewrites the
 * whole configuration to the file it was loaded from.
 */
package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Every member is static, so creating an instance gives no separate configuration.
 */
public class Configurator {
	/**
	 * Names of entries inside a store's PROPERTIES subset, which getStoreProperty and
	 * setStoreProperty read and write.
	 */
	public static final String KEY_FSDATA_DBNAME = "fsdata.dbName";
	public static final String KEY_FSDATA_DBGROUP = "fsdata.dbGroup";
	public static final String KEY_FSDATA_LOGGROUP = "fsdata.logGroup";
	public static final String KEY_FSDATA_DBSIZE = "fsdata.dbSize";
	public static final String KEY_FSDATA_LOGSIZE = "fsdata.logSize";
	public static final String KEY_FSDATA_DATAMAXEXTENTS = "fsdata.dataMaxExtents";
	public static final String KEY_FSDATA_INDEXMAXEXTENTS = "fsdata.indexMaxExtents";
	public static final String KEY_FSDATA_INDEXTHRESHOLD = "fsdata.indexThreshold";
	public static final String KEY_FSDATA_DATATHRESHOLD = "fsdata.dataThreshold";
	public static final String KEY_FSDATA_AVGBLOCKSIZE = "fsdata.avgBlockSize";
	public static final String KEY_FSDATA_BLOCKDEVICE = "fsdata.blockDevice";
	public static final String KEY_FSDATA_FULLCONSISTENCYCHECK = "fsdata.fullConsistencyCheck";
	public static final String KEY_FSDATA_NUMOBJECTS = "fsdata.numObjects";
	
	/**
	 * These two property keys have no "fsdata." prefix, unlike the keys above.
	 */
	public static final String KEY_FSDATA_FAILONOPEN="failonopen";
	public static final String KEY_FSDATA_WARNONOPEN="warnonopen";
	
	/**
	 * The first two are top-level keys of _configData, one per store, and PROPERTIES is the key of
	 * the settings subset inside each store.
	 */
	public static final String KEY_DEFAULT_XA_STORE = "DEFAULT_XA_STORE";
	public static final String KEY_UNRESOLVED_XA_STORE = "UNRESOLVED_XA_STORE";
	public static final String KEY_PROPERTIES = "PROPERTIES";

	// used as default config file if none given
	public static String DEFAULT_CONFIG_FILE;
	/**
	 * Resolved once at class load: inside a running server the file sits in the server's config
	 * directory, otherwise in the working directory, for example "./XARecoveryStore.cnf" on Unix.
	 */
	static
	{
		String file = null;
		if(Server.getResources() != null)
		{
			file = Server.getConfDir().getPath() + File.separatorChar + "XARecoveryStore.cnf";
		}
		else
		{
			file = "." + File.separatorChar + "XARecoveryStore.cnf";
		}
		DEFAULT_CONFIG_FILE = file;
	}
	
	// configuration content
	private static IDataXMLCoder _coder;
	/**
	 * The whole decoded or generated tree, which _writeToFile saves as a unit.
	 */
	private static IData _configData;
	/**
	 * Both are filled by _initFromFile from the matching top-level entries and stay null if the
	 * entry is absent, in which case the default-store getters return null or -1 and the setters
	 * throw IllegalArgumentException.
	 */
	private static IData _defaultStore;
	private static IData _unresolvedXAStore;
	/**
	 * Target of every setter write, replaced only once a load or create succeeds.
	 */
	private static String _configFile = DEFAULT_CONFIG_FILE;
	
	//~ Constructors ---------------------------------------------------------

	public Configurator()
	{
	}
	
	//~ Methods --------------------------------------------------------------

	public static void init() throws XARecoveryException
	{
		Configurator.init(DEFAULT_CONFIG_FILE);
	}
	
	public static void init(String configFile) throws XARecoveryException
	{
		JournalLogger.logDebugPlus(2, 9, 98,configFile);
		// A null argument falls back to DEFAULT_CONFIG_FILE, the same as calling init().
		_initFromFile((configFile == null) ? DEFAULT_CONFIG_FILE : configFile);
	}

	/**
	 * Either decodes the existing file or generates and saves defaults, then caches the two store
	 * records from the resulting tree.
	 */
	private static void _initFromFile(String file) throws XARecoveryException
	{
		File defaultConfigFile = new File(file);
		try
		{
			// The coder is kept in a static field because _writeToFile reuses it later for setter
			// writes.
			_coder = new IDataXMLCoder();
			// An existing file is used as decoded, with no defaults merged in, so a file lacking a
			// store key leaves that cached store null.
			if (defaultConfigFile.exists())
			{
				// config file exists
				// read, decode and store config info in memory data structure
				FileInputStream fio = new FileInputStream(defaultConfigFile);
				_configData = _coder.decode(fio);
				fio.close();
			}
			else
			{
				// create default config
				_createDefaultConfiguration();
				// write default config to file
				_writeToFile(_configData, file);
			}
			// Set only after the read or the initial write succeeded, so a failed init leaves the
			// earlier target path in place.
			_configFile = file;
			
			IDataCursor cr = _configData.getCursor();
			if (cr.first(KEY_DEFAULT_XA_STORE))
			{
				_defaultStore = (IData)cr.getValue();
			}
			// first(key) searches from the start of the data, so the two lookups work whichever
			// order the keys appear in.
			if (cr.first(KEY_UNRESOLVED_XA_STORE))
			{
				_unresolvedXAStore = (IData)cr.getValue();
			}
			cr.destroy();
			
		}
		catch (IOException e)
		{
			// Any read or write failure is logged and surfaced as XARecoveryException, so callers
			// see one exception type.
			JournalLogger.logCritical(10, 98, e);
			throw new XARecoveryException(e);
		}
	}

	/**
	 * Builds the two default stores in memory only, with identical structure and property values
	 * except for names and dbSize; the caller must write them out.
	 */
	private static void _createDefaultConfiguration()
	{
		// create new config
		_configData = IDataFactory.create();
		IDataCursor configDataCr = _configData.getCursor();
		
		///
		/// DEFAULT STORE - default configuration
		/// 
		IData defaultXAStore = IDataFactory.create();
		IDataCursor defaultXAStore_c = defaultXAStore.getCursor();
		// insertAfter appends in call order, so the generated file lists keys in this order.
		defaultXAStore_c.insertAfter("PERSISTENCEMODE", "persistent");
		defaultXAStore_c.insertAfter("NAME", "XADefaultStore");
		IData props = IDataFactory.create();
		IDataCursor props_c = props.getCursor();
		// default subset
		props_c.insertAfter(KEY_FSDATA_DBNAME, "DefaultXAStore");
		props_c.insertAfter(KEY_FSDATA_DBGROUP, "XAStore");
		props_c.insertAfter(KEY_FSDATA_LOGGROUP, "XAStore");
		props_c.insertAfter(KEY_FSDATA_DBSIZE, "10");
		props_c.insertAfter(KEY_FSDATA_LOGSIZE, "1");
		props_c.insertAfter(KEY_FSDATA_DATAMAXEXTENTS, "1000");
		props_c.insertAfter(KEY_FSDATA_INDEXMAXEXTENTS, "1000");
		props_c.insertAfter(KEY_FSDATA_INDEXTHRESHOLD, "75");
		props_c.insertAfter(KEY_FSDATA_DATATHRESHOLD, "75");
		props_c.insertAfter(KEY_FSDATA_AVGBLOCKSIZE, "400");
		props_c.insertAfter(KEY_FSDATA_BLOCKDEVICE, "RAF");
		props_c.insertAfter(KEY_FSDATA_FULLCONSISTENCYCHECK, "conditional");	
		props_c.insertAfter(KEY_FSDATA_FAILONOPEN, "rename");	
		props_c.insertAfter(KEY_FSDATA_WARNONOPEN, "rename");	
		props_c.destroy();
		defaultXAStore_c.insertAfter(KEY_PROPERTIES, props);
		// endpoint subset
		IData endPoint = IDataFactory.create();
		IDataCursor ep_c = endPoint.getCursor();
		ep_c.insertAfter("NAME", "XADefaultEndPoint");
		ep_c.insertAfter("MSGHISTORYTIME", "0");
		// consumer subset
		IData con = IDataFactory.create();
		IDataCursor con_c = con.getCursor();
		con_c.insertAfter("NAME", "XADefaultConsumer");
		con_c.insertAfter("ACKMODE", "client");
		con_c.insertAfter("MSGHISTORYTIME", "0");
		con_c.destroy();
		ep_c.insertAfter("CONSUMER", con);
		ep_c.destroy();
		defaultXAStore_c.insertAfter("ENDPOINT", endPoint);
		defaultXAStore_c.destroy();

		configDataCr.insertAfter(KEY_DEFAULT_XA_STORE, defaultXAStore);
		
		///
		/// UnResolvedXAStore - tr store
		///
		IData trData = IDataFactory.create();
		IDataCursor trDataCr = trData.getCursor();
		trDataCr.insertAfter("PERSISTENCEMODE","persistent");
		trDataCr.insertAfter("NAME", "UnResolvedXAStore");
		// properties
		IData propsTr = IDataFactory.create();
		IDataCursor propsTr_c = propsTr.getCursor();
		propsTr_c.insertAfter(KEY_FSDATA_DBNAME,"UnResolvedXAStore");
		propsTr_c.insertAfter(KEY_FSDATA_DBGROUP,"XAStore");
		propsTr_c.insertAfter(KEY_FSDATA_LOGGROUP,"XAStore");
		// The unresolved store gets dbSize "35" against "10" for the default store; all other
		// property values match.
		propsTr_c.insertAfter(KEY_FSDATA_DBSIZE,"35");
		propsTr_c.insertAfter(KEY_FSDATA_LOGSIZE,"1");
		propsTr_c.insertAfter(KEY_FSDATA_DATAMAXEXTENTS,"1000");
		propsTr_c.insertAfter(KEY_FSDATA_INDEXMAXEXTENTS,"1000");
		propsTr_c.insertAfter(KEY_FSDATA_INDEXTHRESHOLD,"75");
		propsTr_c.insertAfter(KEY_FSDATA_DATATHRESHOLD,"75");
		propsTr_c.insertAfter(KEY_FSDATA_AVGBLOCKSIZE,"400");
		propsTr_c.insertAfter(KEY_FSDATA_BLOCKDEVICE,"RAF");
		propsTr_c.insertAfter(KEY_FSDATA_FULLCONSISTENCYCHECK,"conditional");
		propsTr_c.insertAfter(KEY_FSDATA_FAILONOPEN, "rename");	
		propsTr_c.insertAfter(KEY_FSDATA_WARNONOPEN, "rename");	
		propsTr_c.destroy();
		trDataCr.insertAfter(KEY_PROPERTIES, propsTr);
		// endpoint
		IData endPointTr = IDataFactory.create();
		IDataCursor epTr_c = endPointTr.getCursor();
		epTr_c.insertAfter("NAME","UnresolvedXAEndPoint");
		epTr_c.insertAfter("MSGHISTORYTIME","0");
		// consumer
		IData conTr = IDataFactory.create();
		IDataCursor conTr_c = conTr.getCursor();
		conTr_c.insertAfter("NAME","UnresolvedXAConsumer");
		conTr_c.insertAfter("ACKMODE","client");
		conTr_c.insertAfter("MSGHISTORYTIME","0");
		conTr_c.destroy(); // end consumer
		epTr_c.insertAfter("CONSUMER",conTr);
		epTr_c.destroy(); // end endpoint
		trDataCr.insertAfter("ENDPOINT",endPointTr);
		trDataCr.destroy(); // end unresolved store

		configDataCr.insertAfter(KEY_UNRESOLVED_XA_STORE, trData);
		configDataCr.destroy();
	}

	/**
	 * Synchronized on the class so two writes cannot interleave; each call re-encodes the full
	 * tree and replaces the file's content.
	 */
	private static synchronized void _writeToFile(IData configData, String outputFileName) throws  IOException
	{
		File outputFile = new File(outputFileName);
		FileOutputStream fos = new FileOutputStream(outputFile);
		_coder.encode(fos, configData);
		fos.close();
		outputFile = null;
	}
	
	/**
	 * Looks the entry up in _configData on each call rather than using the cached field, and
	 * returns null if the key is absent.
	 */
	public static IData getDefaultXAStore()
	{
		IDataCursor configCr = _configData.getCursor();
		return IDataUtil.getIData(configCr, KEY_DEFAULT_XA_STORE);
	}
	
	public static IData getUnresolvedXAStore()
	{
		IDataCursor configCr = _configData.getCursor();
		return IDataUtil.getIData(configCr, KEY_UNRESOLVED_XA_STORE);
	}
	
	public static IData getConfigData()
	{
		return _configData;
	}
	
	/**
	 * Copies every entry of the default store's PROPERTIES into a Properties object; a store
	 * without PROPERTIES yields an empty one, and with the generated defaults fourteen keys come
	 * back.
	 */
	public static Properties getXAStoreProps()
	{
		Properties props = new Properties();
		IDataCursor configCr = _configData.getCursor();
		IData xaStoreInfo = IDataUtil.getIData(configCr, KEY_DEFAULT_XA_STORE);
		IDataCursor xaStoreInfoCr = xaStoreInfo.getCursor();
		IData properties = null;
		if (xaStoreInfoCr.first(KEY_PROPERTIES))
		{
			properties = (IData)xaStoreInfoCr.getValue();
			IDataCursor propCr = properties.getCursor();
			while (propCr.next())
			{
				props.put(propCr.getKey(), propCr.getValue());
			}
		}
		return props;
	}
	
	//
	// get functions:
	//
	//  DEFAULT STORE: dgroup, size, logsize
	
	public static String getDefaultStoreDBGroup()
	{
		return getStoreProperty(KEY_FSDATA_DBGROUP, _defaultStore);
	}
	
	/**
	 * Returns -1 when the store or the key is missing, otherwise parses the stored string, giving
	 * 10 for the generated default; a non-numeric value throws NumberFormatException.
	 */
	public static int getDefaultStoreDBSize()
	{
		int ret = -1;
		String sret = getStoreProperty(KEY_FSDATA_DBSIZE, _defaultStore);
		if (sret != null)
		{
			ret = Integer.valueOf(sret).intValue();
		}
		return ret;
	}
	
	/**
	 * Same pattern as the size getter but parsed as long; the generated default "1" gives 1.
	 */
	public static long getDefaultStoreLogSize()
	{
		long ret = -1;
		String sret = getStoreProperty(KEY_FSDATA_LOGSIZE, _defaultStore);
		if (sret != null)
		{
			ret = Long.valueOf(sret).longValue();
		}
		return ret;
	}
	
	//
	// set functions:
	//
	//  DEFAULT STORE: dgroup, size

	public static void setDefaultStoreDBGroup(String name) throws IllegalArgumentException, IOException
	{
		setStoreProperty(KEY_FSDATA_DBGROUP, name, _defaultStore);
	}
	
	/**
	 * Sizes below 1 are rejected before anything changes, so 0 or -5 throw and leave the file
	 * untouched, while 5 is stored as "5" and the file is rewritten.
	 */
	public static void setDefaultStoreDBSize(int size) throws IllegalArgumentException, IOException
	{
		if (size < 1)
		{
			throw new IllegalArgumentException("size = "+size);
		}
		setStoreProperty(KEY_FSDATA_DBSIZE, String.valueOf(size), _defaultStore);
	}
		
	
	//
	// helper
	//
	private static String getStoreProperty(String key, IData storeInfo)
	{
		// Returns null for an empty key, a missing store or a store without PROPERTIES, and
		// otherwise the string value of the key, or null if it is absent.
		if( key == null || key.length() < 1 || storeInfo == null)
		{
			return null;
		}
		
		String ret = null;
		IData storeProps = null;
		IDataCursor ic = storeInfo.getCursor();
		storeProps = IDataUtil.getIData(ic, KEY_PROPERTIES);
		if (storeProps != null)
		{
			ic = storeProps.getCursor();
			ret = IDataUtil.getString(ic, key);
		}
		ic.destroy();
		return ret;
	}
	
	/**
	 * Validates the arguments, replaces the key inside the store's PROPERTIES while holding the
	 * lock on _configData, then saves the whole tree.
	 */
	private static void setStoreProperty(String key, String value, IData storeInfo) throws IllegalArgumentException, IOException
	{
		if (storeInfo == null)
		{
			throw new IllegalArgumentException("storeInfo = null");
		}
		if( key == null || key.length() < 1 || value == null || value.length() < 1)
		{
			throw new IllegalArgumentException("key = "+key+";value = "+value);
		}
		// The lock on _configData is taken before the class lock held by _writeToFile, so the
		// update and the save happen as one step for other setters.
		synchronized(_configData)
		{
			IData storeProps = null;
			IDataCursor ic = storeInfo.getCursor();
			storeProps = IDataUtil.getIData(ic, KEY_PROPERTIES);
			if (storeProps != null)
			{
				ic = storeProps.getCursor();
				// remove & add
				IDataUtil.remove(ic, key);
				// Removing first means the key ends up once in PROPERTIES with the new value.
				IDataUtil.put(ic, key, value);
			}
			
			// The file is rewritten even when the store has no PROPERTIES and nothing changed in
			// memory.
			ic.destroy();
			
			// now write to disk
			_writeToFile(_configData,_configFile);
		}
	}
	
}
