/*
 * Stores each OpenID provider's settings as a pretty-printed JSON file named after the provider,
 * inside one directory fixed when the class loads. loadProviders fills a caller's map from every
 * .json file by way of read, and renameConfigBackup relies on removeBackup to clear the backup
 * path first.
 */
package com.zallador.is.oidc.store;

import com.zallador.is.oidc.IdProvider;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;

public class StoreUtil
{
	public static File CONFIG_DIR = null;

	/**
	 * Runs once when the class loads. If no server resources are available, it falls back to the
	 * user.dir property or the current directory. It creates the directory when absent so that
	 * later writes have somewhere to go.
	 */
	static
	{
		// Location of config files for OpenID Providers
		if (Server.getResources() == null)
		{
			CONFIG_DIR = new File(System.getProperty("user.dir", "."));
		}
		else
		{
			CONFIG_DIR = Server.getResources().getOpenIdDir();
		}

		if (!CONFIG_DIR.exists())
		{
			CONFIG_DIR.mkdirs();
		}
	}


	public static void write(String name, IData data) throws IOException
	{
		File f = new File(CONFIG_DIR, name + ".json");

		// Creates the file only if it is absent; the coder then overwrites its whole content.
		f.createNewFile();

		Coder coder = getCoder();

		coder.writeToFile(f, Values.use(data));
	}


	public static IData read(String name) throws IOException
	{
		File file = new File(CONFIG_DIR, name + ".json");
		IData data = null;

		if (file.exists())
		{
			Coder coder = getCoder();

			try
			{
				Values vals = coder.readFromFile(file);

				// A missing file and an empty read both give an empty IData, never null, and any
				// decoding failure is rethrown as IOException.
				data = (vals == null) ? IDataFactory.create() : vals.getIData();
			}
			catch (Throwable e)
			{
				throw new IOException(e);
			}
		}
		else
		{
			data = IDataFactory.create();
		}

		return data;
	}


	public static void deleteFile(String name) throws IOException
	{
		File file = new File(CONFIG_DIR, name + ".json");

		if (file.exists())
		{
			file.delete();
		}
	}


	public static boolean configExists(String name) throws IOException
	{
		File file = new File(CONFIG_DIR, name + ".json");

		return file.exists();
	}


	public static void renameConfigBackup(String name) throws IOException
	{
		File file = new File(CONFIG_DIR, name + ".json");
		// Deleting an old backup first frees the target, so name.json can become name.json.backup.
		File backup = removeBackup(name);

		file.renameTo(backup);
	}


	public static File removeBackup(String name)
	{
		File backup = new File(CONFIG_DIR, name + ".json.backup");

		if (backup.exists())
		{
			backup.delete();
		}

		return backup;
	}


	public static boolean loadProviders(HashMap<String, IdProvider> map) throws IOException
	{
		map.clear();

		File[] configs = CONFIG_DIR.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				// Only the .json suffix passes, so name.json.backup files are never loaded as
				// providers.
				if (file.getName().endsWith(".json"))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		});

		boolean status = true;

		for (File f : configs)
		{
			String name = f.getName();
			int ix = name.indexOf(".json");

			if (ix > -1)
			{
				// Cuts at the first .json, so salesforce.com.json gives the key salesforce.com.
				name = name.substring(0, ix);
			}

			IData data = null;

			try
			{
				data = StoreUtil.read(name);

				IdProvider provider = new IdProvider();

				provider.setIData(data);

				map.put(name, provider);
			}
			catch (Exception e)
			{
				// One unreadable file marks the whole load as failed, but the loop goes on with
				// the remaining files.
				status = false;

				JournalLogger.logError(55, 12, new Object[] { name, e.getLocalizedMessage() });
			}
		}

		return status;
	}


	private static Coder getCoder()
	{
		// A new coder is built on each call; pretty printing keeps the files readable for hand
		// edits.
		JSONCoder coder = new JSONCoder();

		coder.setPrettyPrint(true);

		return coder;
	}

}
