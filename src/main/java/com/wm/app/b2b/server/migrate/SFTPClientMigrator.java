/*
 * Migrates SFTP client alias configuration from a source installation's config sftp directory into
 * the destination installation. migrate reads the user and server alias arrays from their registry
 * files and folds each user alias's key-exchange and proxy settings into the server alias it
 * names. It gives untouched server aliases a default key-exchange list, then strips those two keys
 * from every user alias. It then copies the temp and identities directories and merges each alias
 * array into the destination file, with destination entries winning on name clashes. Progress and
 * failures are reported through MigrationApp events and MigrationUtil debug messages.
 */
package com.wm.app.b2b.server.migrate;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.data.IData;
import com.wm.util.IDataRegistry;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for migrating SFTP Client related stuff.
 */

public class SFTPClientMigrator extends MigrationBase
{
    /**
     * Comma-separated default written only into server aliases that no user alias points to and
     * that hold neither preferredKeyExchangeAlgorithm nor proxyAlias.
     */
    private final String kex = "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1";

	/**
	 * It is responsible for updating SFTP server and user aliases with the new preferred kex algorithm and proxy properties.
	 * If "preferredKeyExchangeAlgorithm" or "proxyAlias" is already present in the server/user alias node, then no update is required.
	 *
	 * @param inputData
	 * @throws Exception
	 */
	public void migrate(IData inputData) throws Exception
	{
		MigrationEvent event = null;
		String migratorName = migratorBean.getName();

		try
		{
			event = new MigrationEvent(migratorName, "sftpclient",
					"sftpClientMigratorStartEvent");
			MigrationApp.addMigrationEvent(event);

			MigrationUtil.recordDebugMessage("sftpClientMigratorStart");

			InstallationData installationData = MigrationApp
					.getUserFeedbackProvider().getInstallationData();

			String srcDir = installationData.getSrcDir();

			File srcConfigDir = getConfigDir(srcDir);

			File srcSftpDir = new File(srcConfigDir, "sftp");

			MigrationUtil.recordDebugMessage(
					"sftpClientMigratorSrcSftpDir", srcSftpDir.getAbsolutePath());

			// With no source sftp directory nothing is read or written, and no end event is added.
			if (!srcSftpDir.exists()) {
				return;
			}

			File srcUserAliasCnf = new File(srcSftpDir, "sftpUserAliases.cnf");

			MigrationUtil.recordDebugMessage(
				"sftpClientMigratorUserAliasesCnf", srcUserAliasCnf.getAbsolutePath());

			IData[] sftpUserAliases = null;

			if (srcUserAliasCnf.exists())
			{
				MigrationUtil.recordDebugMessage(
					"sftpClientMigratorUserAliasesCnfExists");

				IDataRegistry userAliasesRegistry = new IDataRegistry(srcUserAliasCnf,
						new IDataXMLCoder());
				// A missing file or missing key leaves the array null, which the next check turns
				// into an empty array so the loops below need no null checks.
				sftpUserAliases = (IData[]) userAliasesRegistry.get("SFTPUserAliases");
			}

			if (sftpUserAliases == null)
			{
				// There aren't any existing SFTP user aliases that require migration.
				sftpUserAliases = new IData[0];
			}

			File srcServerAliasCnf = new File(srcSftpDir, "sftpServerAliases.cnf");

			MigrationUtil.recordDebugMessage(
				"sftpClientMigratorServerAliasesCnf", srcServerAliasCnf.getAbsolutePath());

			IData[] sftpServerAliases = null;

			if (srcServerAliasCnf.exists())
			{
				MigrationUtil.recordDebugMessage(
					"sftpClientMigratorServerAliasesCnfExists");

				IDataRegistry serverAliasesRegistry = new IDataRegistry(srcServerAliasCnf,
						new IDataXMLCoder());
				sftpServerAliases = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
			}

			if (sftpServerAliases == null)
			{
				// There aren't any existing SFTP server aliases that require migration.
				sftpServerAliases = new IData[0];
			}

			// We looping through the user aliases because the *user* alias properties
			// are what need to end up in the *server* alias properties.
			IDataMap userAliasMap;
			// Holds the names of server aliases already handled; it is shared by both loops so the
			// second loop skips anything the first one updated. A name is added only when a
			// matching server alias was found.
			Set<String> migratedServerAliases = new HashSet<String>();
			for (IData userAlias : sftpUserAliases)
			{
				userAliasMap = new IDataMap(userAlias);
				String serverAliasName = userAliasMap.getAsString("sftpServerAlias");
				// SFTP server aliases can be in use by multiple user aliases.
				// However, we only need to update each serverAlias one time.
				if (!migratedServerAliases.contains(serverAliasName))
				{
					// Looks the server alias up by the user alias's sftpServerAlias value. When
					// several user aliases share one server alias, only the first one's settings
					// reach it.
					IData serverAlias = getServerAlias(serverAliasName, sftpServerAliases);
					if (serverAlias != null)
					{
						updateServerAlias(userAlias, serverAlias);
						migratedServerAliases.add(serverAliasName);
					}
				}
				// Runs for every user alias, including ones whose server alias was missing or
				// already migrated. It must come after updateServerAlias in the same iteration,
				// because that call reads the very keys removed here.
				updateUserAlias(userAlias);
			}

			IDataMap serverAliasMap;
			for (IData serverAlias : sftpServerAliases)
			{
				serverAliasMap = new IDataMap(serverAlias);
				String alias = serverAliasMap.getAsString("alias");
				// We're only dealing with servers aliases that weren't part of the user alias migration
				if (!migratedServerAliases.contains(alias))
				{
					// Existing settings are kept: a server alias with either key already present
					// is left unchanged but still counts as migrated.
					if (!serverAliasMap.containsKey("preferredKeyExchangeAlgorithm") &&
						!serverAliasMap.containsKey("proxyAlias"))
					{
						serverAliasMap.put("preferredKeyExchangeAlgorithm", this.kex);
						serverAliasMap.put("proxyAlias", null);
					}
					migratedServerAliases.add(alias);
					MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasUpdated", alias);
				}
			}

			String destDir = installationData.getDestDir();

			File destConfigDir = getConfigDir(destDir);

			File destSftpDir = new File(destConfigDir, "sftp");

			// Directories are handled before the alias files are written into destSftpDir.
			migrateTempAndIdentitiesDir(srcSftpDir, destSftpDir);

			// Each destination alias file is written only when the source had aliases of that
			// kind, so an empty source leaves any existing destination file untouched.
			if (sftpServerAliases.length > 0)
			{
				migrateSftpServerAliases(destSftpDir, sftpServerAliases);
			}
			if (sftpUserAliases.length > 0)
			{
				migrateSftpUserAliases(destSftpDir, sftpUserAliases);
			}

			MigrationUtil.recordDebugMessage("sftpClientMigratorEnd");

			event = new MigrationEvent(migratorName, "sftpclient",
					"sftpClientMigratorEndEvent");
			MigrationApp.addMigrationEvent(event);

		}
		catch (Throwable th)
		{
			event = new MigrationEvent(migratorName, "sftpclient",
					MigrationUtil.formatMessage("sftpClientMigratorErrorEvent"),
					false, th.getLocalizedMessage(), th);
			MigrationApp.addMigrationEvent(event);

			MigrationUtil.recordError("sftpClientMigratorError", null, th);

			boolean continueOnError = MigrationUtil.continueOnError(th.getLocalizedMessage());
			if (!continueOnError)
			{
				return;
			}
		}
	}

	/**
	 * Copies temp and identities from the source when present; otherwise it creates the
	 * destination directories so later writes have somewhere to go.
	 */
	private void migrateTempAndIdentitiesDir(File srcSftpDir, File destSftpDir)
			throws IOException
	{
		File srcTempDir = new File(srcSftpDir, "temp");
		File destTempDir = new File(destSftpDir, "temp");
		if (srcTempDir.exists())
		{
			MigrationUtil.backup(srcTempDir, destTempDir);
		} else
		{
			// Only the parent is created here; the temp directory itself is not created when the
			// source has none.
			destSftpDir.mkdirs();
		}

		File srcIdentitiesDir = new File(srcSftpDir, "identities");
		File destIdentitiesDir = new File(destSftpDir, "identities");
		if (srcIdentitiesDir.exists())
		{
			MigrationUtil.backup(srcIdentitiesDir, destIdentitiesDir);
		}
		else
		{
			// destSftpDir always exists at this point so no need to call mkdirs()
			destIdentitiesDir.mkdirs();
		}
	}

	/**
	 * Merges source server aliases into the destination sftpServerAliases.cnf and rewrites that
	 * file.
	 */
	private void migrateSftpServerAliases(File destSftpDir, IData[] srcSftpServerAliases)
			throws SFTPClientException, ValidationException, IOException
	{
		IData[] destSftpServerAliases = null;


		File destServerAliasCnf = new File(destSftpDir, "sftpServerAliases.cnf");

		if (destServerAliasCnf.exists())
		{
			IDataRegistry serverAliasesRegistry = new IDataRegistry(destServerAliasCnf,
					new IDataXMLCoder());
			destSftpServerAliases = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
			MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasesAlreadyPresent",
					destSftpServerAliases != null ? destSftpServerAliases.length
							: 0);
		}

		if (destSftpServerAliases == null)
		{
			// There isn't an existing destination SFTP server aliases file.  That's OK.
			// We allow users to remove the SFTP configuration file when they need to.
			destSftpServerAliases = new IData[0];
		}

		// Merge rule: any source entry whose alias matches a destination entry is dropped, then
		// all destination entries are appended. For example, source [A, B] and destination [B, C]
		// become [A, B(dest), C].
		if (destSftpServerAliases.length > 0)
		{
			List<IData> srcSftpServerAliasesList = new ArrayList<IData>(Arrays
					.asList(srcSftpServerAliases));
			for (IData destSftpAlias : destSftpServerAliases)
			{
				IDataMap destSftpAliasMap = new IDataMap(destSftpAlias);
				String destAlias = destSftpAliasMap.getAsString("alias");
				if (srcSftpServerAliasesList.size() > 0)
				{
					Iterator<IData> itr = srcSftpServerAliasesList.iterator();
					while (itr.hasNext())
					{
						IData srcSftpServerAlias = itr.next();
						IDataMap srcSftpAliasMap = new IDataMap(srcSftpServerAlias);
						String srcAlias = srcSftpAliasMap.getAsString("alias");
						// The iterator removes every source entry with this name, not just the
						// first, so duplicates in the source are also collapsed when the
						// destination has that name.
						if (srcAlias.equals(destAlias))
						{
							itr.remove();
							MigrationUtil.recordDebugMessage(
									"sftpClientMigratorServerAliasAlreadyPresent",
									srcAlias);
						}
					}
				}
			}

			srcSftpServerAliasesList.addAll(new ArrayList(Arrays
					.asList(destSftpServerAliases)));
			srcSftpServerAliases = srcSftpServerAliasesList.toArray(new IData[0]);
		}

		// A fresh registry on the destination file is filled with the merged array under
		// SFTPServerAliases and written out, which also creates the file when none existed.
		IDataRegistry serverAliasesRegistry = new IDataRegistry(destServerAliasCnf,
				new IDataXMLCoder());
		serverAliasesRegistry.put("SFTPServerAliases", srcSftpServerAliases);
		serverAliasesRegistry.writeToFile();
	}

	/**
	 * Same merge as migrateSftpServerAliases, applied to user aliases in sftpUserAliases.cnf:
	 * destination entries win on matching alias names and are appended after the remaining source
	 * entries.
	 */
	private void migrateSftpUserAliases(File destSftpDir, IData[] sftpUserAliases)
	{
		IData[] destSftpUserAliases = null;

		File destUserAliasCnf = new File(destSftpDir, "sftpUserAliases.cnf");

		if (destUserAliasCnf.exists())
		{
			IDataRegistry serverAliasesRegistry = new IDataRegistry(destUserAliasCnf,
					new IDataXMLCoder());
			destSftpUserAliases = (IData[]) serverAliasesRegistry.get("SFTPUserAliases");
			MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasesAlreadyPresent",
					destSftpUserAliases != null ? destSftpUserAliases.length : 0);
		}

		if (destSftpUserAliases == null)
		{
			// There isn't an existing destination SFTP user aliases file. That's
			// OK. We allow users to remove the SFTP configuration file when they
			// need to.
			destSftpUserAliases = new IData[0];
		}

		if (destSftpUserAliases.length > 0)
		{
			List<IData> srcSftpUserAliasesList = new ArrayList<IData>(Arrays
					.asList(sftpUserAliases));
			for (IData destSftpAlias : destSftpUserAliases)
			{
				IDataMap destSftpAliasMap = new IDataMap(destSftpAlias);
				String destAlias = destSftpAliasMap.getAsString("alias");
				if (srcSftpUserAliasesList.size() > 0)
				{
					Iterator<IData> itr = srcSftpUserAliasesList.iterator();
					while (itr.hasNext())
					{
						IData srcSftpServerAlias = itr.next();
						IDataMap srcSftpAliasMap = new IDataMap(srcSftpServerAlias);
						String srcAlias = srcSftpAliasMap.getAsString("alias");
						if (srcAlias.equals(destAlias))
						{
							itr.remove();
							MigrationUtil.recordDebugMessage(
									"sftpClientMigratorUserAliasAlreadyPresent",
									srcAlias);
						}
					}
				}
			}
		

			srcSftpUserAliasesList.addAll(new ArrayList(Arrays
					.asList(destSftpUserAliases)));
			// Reassigning the parameter only changes what is written below; the caller's array is
			// not replaced.
			sftpUserAliases = srcSftpUserAliasesList.toArray(new IData[0]);
		}

		IDataRegistry userAliasesRegistry = new IDataRegistry(destUserAliasCnf,
				new IDataXMLCoder());
		userAliasesRegistry.put("SFTPUserAliases", sftpUserAliases);
		userAliasesRegistry.writeToFile();
	}

	/**
	 * Gets the config dir for the given server dir.
	 */
	private File getConfigDir(String svrDir)
	{
		return DirectoryProvider.getConfigDir(new File(svrDir));
	}
	
	/**
	 * Removes the two settings that now belong to the server alias. The IData passed in is changed
	 * through the map, and that same object is written to the destination later.
	 */
	private void updateUserAlias(IData userAlias)
	{
		IDataMap userAliasMap = new IDataMap(userAlias);
		userAliasMap.remove("preferredKeyExchangeAlgorithm");
		userAliasMap.remove("proxyAlias");
		String alias = userAliasMap.getAsString("alias");
		MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasUpdated", alias);
	}
	
	/**
	 * Copies the user alias's preferredKeyExchangeAlgorithm and proxyAlias onto the server alias,
	 * overwriting both. The only case left unchanged is a server alias already holding both keys
	 * while the user alias holds neither.
	 */
	private void updateServerAlias(IData userAlias, IData serverAlias)
	{
		IDataMap userAliasMap = new IDataMap(userAlias);
		IDataMap serverAliasMap = new IDataMap(serverAlias);
		if (serverAliasMap.containsKey("preferredKeyExchangeAlgorithm") &&
			 !userAliasMap.containsKey("preferredKeyExchangeAlgorithm"))
		{
			if (serverAliasMap.containsKey("proxyAlias") &&
				 !userAliasMap.containsKey("proxyAlias"))
			{
				return;
			}
			// preferredKeyExchangeAlgorithm might be set but proxyAlias isn't set, 
			// you can't have one without the other
		}
		String preferredKeyExchangeAlgorithm = userAliasMap.getAsString("preferredKeyExchangeAlgorithm");
		String proxyAlias = userAliasMap.getAsString("proxyAlias");
		
		serverAliasMap.put("preferredKeyExchangeAlgorithm", preferredKeyExchangeAlgorithm);
		serverAliasMap.put("proxyAlias", proxyAlias);
		
		String alias = serverAliasMap.getAsString("alias");
		MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasUpdated", alias);
	}
	
	/**
	 * Linear search by the alias field; returns the first matching server alias, or null when none
	 * matches, in which case migrate skips the update and does not mark the name migrated.
	 */
	private IData getServerAlias(String serverAliasName, IData[] sftpServerAliases)
	{
		for (IData serverAlias : sftpServerAliases)
		{
			IDataMap serverAliasMap = new IDataMap(serverAlias);
			String alias = serverAliasMap.getAsString("alias");
			if (alias.equals(serverAliasName))
			{
				return serverAlias;
			}
		}
		return null;
	}

}
