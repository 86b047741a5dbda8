package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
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

class ConfigurationIO
{
	private IData            _configData = null;
	private  static final String fs                   = System.getProperty("file.separator");
	/**
	 * Static, so every constructor call overwrites the directory for all instances; the last one
	 * built decides where reads and writes go.
	 */
	private static String JMS_CONFIG_DIR     = null;
																											  
	private  static final String JMS_CONFIG_FILE = "jms.cnf";
	public  final static int ALIAS_CREATE	   = 1;
	public  final static int ALIAS_DELETE	   = 2;
	public  final static int ALIAS_UPDATE	   = 3;
	
	
	private static final IDataXMLCoder _coder = new IDataXMLCoder();
	
    ConfigurationIO()
    {
		// Must be set before readFromFile, which builds the file path from this directory.
		JMS_CONFIG_DIR  = Server.getHomeDir() + fs + "config" + fs;
		// Left null when the file is missing or cannot be decoded; isConfigured then reports
		// false.
		_configData = readFromFile();
    }

	
    ConfigurationIO(File rootDir)
    {
		JMS_CONFIG_DIR  = rootDir + fs + "config" + fs;
		_configData = readFromFile();
    }
	
	boolean isConfigured()
	{
		// True only when jms.cnf was read and decoded, or after a first successful write.
		return (_configData != null);
	}
	
	
	/** 
	 * Gets a IData array of configured JMS Aliases.  The returned
	 * array will include one JMSAlias and its associated ConnectionFactories/Destinations
	 * for each configured JMSAlias in the jms.cnf file.
	 * 
	 */
	IData[] getAliasesData() 
	{
		IData [] JMSConfig = null;

		// Without loaded data this returns null instead of an empty array.
		if (_configData != null)
		{
			IDataCursor cursor = _configData.getCursor();
			JMSConfig = IDataUtil.getIDataArray(cursor, "JMSConfiguration");
			cursor.destroy();			
		}
		
		return JMSConfig;
	}
	
	
    /** 
     * Builds the JMSAliases configured in the data read from the jms.cnf file.
     * If no JMS Configuration exists in that data, or no alias could be
     * created from it, a null value will be returned.
     * 
     * @return array of configured JMSAliases or null.
     * 
     */
	ConnectionAlias[] loadJMSConfiguration()
	{	
		ConnectionAlias[] aliasArray = null;
		ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
				
		// Assumes _configData is set; call only after isConfigured returns true, or this throws a
		// NullPointerException.
		IDataCursor cr = _configData.getCursor();
		IData[] JMSConfig = IDataUtil.getIDataArray(cr, "JMSConfiguration");

		if ((JMSConfig != null) && (JMSConfig.length >= 1)) 
		{		
			for (int i = 0; i < JMSConfig.length; i++) 
			{
				ConnectionAlias alias = null;
				try
				{
					IDataCursor ic = JMSConfig[i].getCursor();
					// A missing associationType is passed on as -1.
					int associationType = IDataUtil.getInt(ic, "associationType", -1);


					alias = ConnectionAlias.createConnectionAlias(associationType, JMSConfig[i]);
					aliasList.add(alias);	
				}
				catch (Throwable ex)
				{	
					// Logs the index when no alias was built, for example "2" for the third entry.
					JournalLogger.logError(15, 134, new String[] { (alias == null) ? String.valueOf(i) : alias.getName(), ex.toString() });
					continue;
				}												
			}		
			
			// Stays null rather than empty when every entry failed.
			if(aliasList.isEmpty() == false)
			{
				aliasArray = new ConnectionAlias[aliasList.size()];
				aliasList.toArray(aliasArray);
			}
			
		}	
		else
		{		
			JournalLogger.logDebug(14, 134);
		}	

		return aliasArray;
	}	

	
	/**
	 * Takes a array of JMSAlias components objects and derives the IData object that represents
	 * the configuration of the JMSAliases, then writes it to the jms.cnf file.
	 * 
	 * @param allAliases the array of JMSAlias configurations to write to disk.
	 * 
	 */
	synchronized void storeJMSConfiguration(ConnectionAlias [] allAliases) throws JMSSubsystemException
	{
		// A null array, or a null element in it, throws NullPointerException before anything is
		// written.
		IData [] configItems = new IData[allAliases.length];
		
		for (int i = 0; i < allAliases.length; i++)
		{
			configItems[i] = allAliases[i].getAsData(false);	
		}		
		
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
				
		IDataUtil.put(cr, "JMSConfiguration", configItems);
		cr.destroy();
	
		try
		{
			writeToFile(config);	
		}
		catch (IOException ioe)
		{
			throw new JMSSubsystemException(ioe);
		}
	}			

	
	/**
	 * Takes a single JMSAlias components object and derives the IData object that represents
	 * the configuration of the JMSAliases set.  This call will use the existing set of configured 
	 * JMSAliases and then perform a add/update/delete against the single config object passed in.
	 * 
	 * The aliasName of the configured alias is used to identify an existing
	 * entry in the full set for update and deletion.  To add the alias an API call is made to 
	 * get the IData representation of the component and that is placed in the full set for storing.
	 * 
	 * @param modifiedAlias the configured alias to add/update/delete.
	 * @param mode          ALIAS_CREATE, ALIAS_DELETE, ALIAS_UPDATE.
	 * 
	 */
	synchronized void storeSingleAliasConfiguration(ConnectionAlias modifiedAlias, int mode) throws JMSSubsystemException
	{
		// Reads the current aliases from the server home directory, which may differ from
		// JMS_CONFIG_DIR when built with rootDir.
		IData[] configItems = JMSSubsystem.getAliasesData(Server.getHomeDir());
		IData modifiedAliasIData = modifiedAlias.getAsData(false);
		
		// Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink.
		ArrayList<IData> configItemList = new ArrayList<IData>(Arrays.asList(configItems));
		
		if(mode ==  ALIAS_CREATE)
		{			
			// No duplicate check; creating a name that already exists adds a second entry.
			configItemList.add(modifiedAliasIData);
			JournalLogger.logDebugPlus(1,  
					807,
					145,
					new Object[] { modifiedAlias.getName() , "created"});
		}
		else if (mode ==  ALIAS_DELETE)
		{
			// Scans from the end, so only the last entry with a matching aliasName is removed.
			for(int i = configItemList.size() - 1; i >=0; i--)
			{
				IData configData = configItemList.get(i);
				IDataCursor cr = configData.getCursor();
				String aliasName =  IDataUtil.getString( cr, "aliasName" );
				
				// Entries without aliasName never match; an unknown name leaves the list unchanged
				// but still rewrites the file.
				if((aliasName != null) && (aliasName.equals(modifiedAlias.getName())))				
				{
					configItemList.remove(i);
					
					JournalLogger.logDebugPlus(1,  
							807,
							145,
							new Object[] { modifiedAlias.getName() , "removed"});
					cr.destroy();
					break;
				}
				
			}	
			
		}
		else if (mode ==  ALIAS_UPDATE)
		{
			// Replaces only the first match; if no name matches, the update is dropped silently.
			for(int i = 0; i < configItemList.size(); i++)
			{
				IData configData = configItemList.get(i);
				IDataCursor cr = configData.getCursor();
				String aliasName =  IDataUtil.getString( cr, "aliasName" );
				
				if((aliasName != null) && (aliasName.equals(modifiedAlias.getName())))				
				{
					configItemList.set(i, modifiedAliasIData);
					
					JournalLogger.logDebugPlus(1,  
							807,
							145,
							new Object[] { modifiedAlias.getName() , "updated"});
					
					cr.destroy();
					break;
				}				
			}			
		}	
		
		configItems =  configItemList.toArray(new IData[configItemList.size()]);
		
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
				
		IDataUtil.put(cr, "JMSConfiguration", configItems);
		cr.destroy();
	
		try
		{
			writeToFile(config);	
		}
		catch (IOException ioe)
		{
			throw new JMSSubsystemException(ioe);
		}			
	}			

	
	private IData readFromFile() 
	{
		IData configData = null;
		
		// Concatenation works because JMS_CONFIG_DIR always ends with the separator.
		File defaultConfigFile = new File(JMS_CONFIG_DIR + JMS_CONFIG_FILE);
		
		if(!defaultConfigFile.exists())
		{
			JournalLogger.logDebugPlus(2, 
					  9,
					  134,
					  (JMS_CONFIG_DIR + JMS_CONFIG_FILE).toString());			
		}
		else
		{
			FileInputStream fio = null;
			try
			{
				fio = new FileInputStream(defaultConfigFile);
				configData = _coder.decode(fio);	
				// A file that decodes to nothing is logged and treated as not configured.
				if (configData == null) 
				{
					JournalLogger.logError(12, 134, JMS_CONFIG_FILE);
				}					
			}
			catch (Exception ex)
			{
				JournalLogger.logError(11, 134, new String[] { JMS_CONFIG_FILE, ex.toString() });
			}
			finally
			{
				try
				{
					// fio is null if opening failed, and the empty catch also hides that
					// NullPointerException.
					fio.close();
				}
				catch (Exception ex) {}	
			}	
		}

		return configData;
	}

	
	private void writeToFile(IData configData) throws IOException
	{
		File outputFile = new File(JMS_CONFIG_DIR, JMS_CONFIG_FILE);
		FileOutputStream fos = null;
		
		try
		{
			// Truncates jms.cnf before encoding, so a failed encode can leave a partial file.
			fos = new FileOutputStream(outputFile);				
			_coder.encode(fos, configData);
			
			// Caches only the first written config; later writes leave _configData as it was.
			if(_configData == null)
			{
				_configData = configData;
			}
		}
		finally
		{
			try
			{
				// An exception here is swallowed, so an error while flushing on close is lost.
				fos.close();				
			}
			catch (Exception ex) {}
		}				
		
		outputFile = null;
	    return;
	}
}
