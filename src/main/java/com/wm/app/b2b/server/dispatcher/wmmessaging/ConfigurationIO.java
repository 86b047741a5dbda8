/*
 * Persists messaging connection aliases and the default alias name in an XML-coded IData file
 * named messaging.cnf under a config directory. Each constructor points the static CONFIG_DIR at
 * that directory and then reads the file into _configData, which stays null if the file is absent
 * or cannot be decoded; isConfigured reports that. The load methods turn the "Configuration" array
 * into alias objects, logging and skipping any entry that fails to build. The store methods build
 * a complete IData of aliases plus the default alias and overwrite the file. Because CONFIG_DIR is
 * static, every instance reads and writes wherever the most recently constructed one pointed it.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ConfigurationIO
{
	/**
	 * Decoded file contents, null until a file has been read or written. After construction only
	 * writeToFile fills it, and only while it is still null, so later writes do not refresh this
	 * copy.
	 */
	private IData _configData = null;

	//Configuration file and directory
	private static final String fs = System.getProperty("file.separator");

    /**
     * Static and reassigned by each constructor, so all instances share it. It always ends with
     * the separator, which lets CONFIG_FILE be appended directly.
     */
    private static String CONFIG_DIR;

	private static final String CONFIG_FILE = "messaging.cnf";

	/**
	 * Mode codes for storeSingleAliasConfiguration. Any other value leaves the alias list
	 * unchanged, but the file is still rewritten.
	 */
	public static final int ALIAS_CREATE = 1;
	
	public static final int ALIAS_DELETE = 2;
	
    public static final int ALIAS_UPDATE = 3;
	
	//hold coder statically so we don't have to keep creating and finalizing them
	private static final IDataXMLCoder _coder = new IDataXMLCoder();

	/**
	 * CONFIG_DIR must be set before readFromFile runs, because the file path is built from it.
	 * Here the directory is the server home's config folder, giving home/config/messaging.cnf.
	 */
	ConfigurationIO()
	{
		//configDir = is_home/config
		CONFIG_DIR = Server.getHomeDir() + fs + "config" + fs;
		_configData = readFromFile();
	}
	
	/**
	 * The root's config subfolder becomes CONFIG_DIR. storeSingleAliasConfiguration passes the
	 * parent of CONFIG_DIR, so the path resolves back to the same folder.
	 */
	ConfigurationIO(File rootDir)
	{
		CONFIG_DIR = rootDir + fs + "config" + fs;
		_configData = readFromFile();
	}

	boolean isConfigured()
	{
		return (_configData != null);
	}
	
	/**
	 * Returns the raw entries without building alias objects. The result is null when nothing was
	 * read or the key is absent.
	 */
	IData[] getAliasesData()
	{
		IData[] config = null;
		if (_configData != null)
		{
			IDataCursor cursor = _configData.getCursor();
			config = IDataUtil.getIDataArray(cursor, "Configuration");
			cursor.destroy();
		}
			
		return config;
	}

	String loadDefaultAlias()
	{
		String defaultAlias = null;
		if (_configData != null)
		{
			IDataCursor cursor = _configData.getCursor();
			defaultAlias = IDataUtil.getString(cursor, "defaultAlias");
			cursor.destroy();
		}
		
		return defaultAlias;
	}

	/**
	 * Builds one alias per entry; the "type" key chooses the subclass, and a missing or unknown
	 * type falls back to UM. Returns null rather than an empty array when there are no entries or
	 * every entry failed. Needs _configData to be non-null, which isConfigured reports.
	 */
	ConnectionAlias[] loadMessagingConfiguration()
	{
		ConnectionAlias[] aliasArray = null;
		List<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
		IDataCursor cr = _configData.getCursor();

		IData[] config = IDataUtil.getIDataArray(cr, "Configuration");
		if (config == null || config.length < 1)
		{
			JournalLogger.logDebug(14, 153);
		}
		else
		{
			for (int i = 0; i < config.length; i++)
			{
				ConnectionAlias alias = null;
				try
				{
					IDataCursor ic = config[i].getCursor();
					ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(IDataUtil.getString(ic, "type"), ConnectionAlias.TYPE.UM);
					alias = ConnectionAlias.createConnectionAlias(type, config[i]);
					aliasList.add(alias);
				}
				catch (Throwable ex)
				{
					// alias is still null when construction threw, so the entry index identifies
					// it in the log, e.g. "2" for the third entry.
					JournalLogger.logError(15, 153, new String[] { alias == null ? String.valueOf(i) : alias.getName(), ex.toString() });
				}
			}
			if (!aliasList.isEmpty())
			{
				aliasArray = new ConnectionAlias[aliasList.size()];
				aliasList.toArray(aliasArray);
			}
		}
		return aliasArray;
	}
	

	/**
	 * Keeps only UM entries and builds them directly with a false second argument. With no file
	 * read it returns an empty array, while with a file that has no UM entries it returns null.
	 */
	UMConnectionAlias[] loadUMMessagingConfiguration()
	{
		UMConnectionAlias[] aliasArray = null;
		List<UMConnectionAlias> aliasList = new ArrayList<UMConnectionAlias>();
		if(_configData == null)
		    return new UMConnectionAlias[0];
		
		IDataCursor cr = _configData.getCursor();

		IData[] config = IDataUtil.getIDataArray(cr, "Configuration");
		if (config == null || config.length < 1)
		{
			JournalLogger.logDebug(14, 153);
		}
		else
		{
			for (int i = 0; i < config.length; i++)
			{
				UMConnectionAlias alias = null;
				try
				{
				    IDataCursor ic = config[i].getCursor();
				    ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(IDataUtil.getString(ic, "type"), ConnectionAlias.TYPE.UM);
				    if (type == ConnectionAlias.TYPE.UM)
				    {  
				        alias = new UMConnectionAlias(config[i], false);
				        aliasList.add(alias);
				    }
				}
				catch (Throwable ex)
				{
					JournalLogger.logError(15, 153, new String[] { alias == null ? String.valueOf(i) : alias.getName(), ex.toString() });
				}
			}
			if (!aliasList.isEmpty())
			{
				aliasArray = new UMConnectionAlias[aliasList.size()];
				aliasList.toArray(aliasArray);
			}
		}
		return aliasArray;
	}

    
    /**
     * Store a single alias. This will read the existing aliases from the
     * config file, then add, remove or update the provided alias,
     * then rewrite the entire file.
     */
    synchronized void storeSingleAliasConfiguration(ConnectionAlias modifiedAlias, int mode) throws MessagingSubsystemException
    {
        // A fresh instance re-reads the file, so the edit starts from what is on disk rather than
        // from this instance's earlier _configData. The parent of CONFIG_DIR is passed because the
        // constructor appends config again.
        ConfigurationIO configurationIO = new ConfigurationIO(new File(CONFIG_DIR).getParentFile());
        IData[] configItems = configurationIO.getAliasesData();
        IData modifiedAliasIData = modifiedAlias.getAsData(false);
        // A missing file or "Configuration" array starts from an empty list.
        ArrayList<IData> configItemList = new ArrayList<IData>(Arrays.asList(configItems == null ? new IData[0] : configItems));
        if (mode == ALIAS_CREATE)
        {
            configItemList.add(modifiedAliasIData);
            JournalLogger.logDebugPlus(1, 857, 145, new Object[] { modifiedAlias.getName(), "created" } );
        }
        else if (mode == ALIAS_DELETE)
        {
            // Scanning from the end means removing index i does not shift entries not yet visited.
            // Only the first match found is removed, which is the last one in file order.
            for (int i = configItemList.size()-1; i >= 0; i--)
            {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName != null && aliasName.equals(modifiedAlias.getName()))
                {
                    configItemList.remove(i);
                    JournalLogger.logDebugPlus(1, 857, 145, new Object[] { modifiedAlias.getName(), "removed" } );
                    cr.destroy();
                    break;
                }
            }
        }
        else if (mode == ALIAS_UPDATE)
        {
            // Replaces the first entry whose aliasName matches. If none matches, the list is
            // written back unchanged, so an update never creates an alias.
            for (int i = 0; i < configItemList.size(); i++)
            {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName != null && aliasName.equals(modifiedAlias.getName()))
                {
                    configItemList.set(i, modifiedAliasIData);
                    JournalLogger.logDebugPlus(1, 857, 145, new Object[] { modifiedAlias.getName(), "updated" } );
                    cr.destroy();
                    break;
                }
            }
        }
        configItems = configItemList.toArray(new IData[configItemList.size()]);
        // Any "defaultAlias" stored in the file is carried over by this rewrite.
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, "Configuration", configItems);
        IDataUtil.put(cr, "defaultAlias", configurationIO.loadDefaultAlias());
        cr.destroy();
        try
        {
            // The IOException is wrapped, so callers only see MessagingSubsystemException.
            writeToFile(config);
        }
        catch (IOException ioe)
        {
            throw new MessagingSubsystemException(ioe);
        }
    }

    
	/**
	 * Store config iData to file
	 */
	synchronized void storeMessagingConfiguration(ConnectionAlias[] allAliases, String defaultAlias) throws MessagingSubsystemException
	{

		//Store everything in memory
		IData[] configItems = new IData[allAliases.length];
		// Each alias is serialized without runtime fields, so no connection state, counts or
		// password key reach the file.
		for (int i = 0; i < allAliases.length; i++)
		{
			configItems[i] = allAliases[i].getAsData(false);
		}
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
		IDataUtil.put(cr, "Configuration", configItems);
		IDataUtil.put(cr, "defaultAlias", defaultAlias);
		cr.destroy();

		//Write config file
		try
		{
			writeToFile(config);
		}
		catch (IOException ioe)
		{
			throw new MessagingSubsystemException(ioe);
		}
	}

	/**
	 * Read config data from file
	 */
	private IData readFromFile()
	{
		IData configData = null;
		File defaultConfigFile = new File(CONFIG_DIR + CONFIG_FILE);
		if (!defaultConfigFile.exists())
		{
			JournalLogger.logDebugPlus(2, 9, 153, CONFIG_DIR + CONFIG_FILE.toString());
		}
		else
		{
			FileInputStream fio = null;

			try
			{
				fio = new FileInputStream(defaultConfigFile);
				// A decode exception or a null result is logged and leaves configData null. The
				// instance then counts as unconfigured instead of failing construction.
				configData = _coder.decode(fio);
				if (configData == null)
				{
					JournalLogger.logError(12, 153, CONFIG_FILE);
				}
			}
			catch (Exception ex)
			{
				JournalLogger.logError(11, 153, new String[] { CONFIG_FILE, ex.toString() });
			}
			finally
			{
				try
				{
					fio.close();
				}
				catch (Exception ne)
				{
				}
			}
		}
		return configData;
	}

	/**
	 * Write config data to file
	 */
	private void writeToFile(IData configData) throws IOException
	{
		// Opening the stream truncates any existing file, so configData must already hold the
		// whole configuration.
		File outputFile = new File(CONFIG_DIR, CONFIG_FILE);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(outputFile);
			_coder.encode(fos, configData);
			// Fills the in-memory copy only on the first write, so isConfigured becomes true once
			// a new file is created.
			if (_configData == null)
			{
				_configData = configData;
			}
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (Exception ne)
			{
			}
		}
		outputFile = null;
	}
}
