package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for retrieving 'Integration Server' specific data.
 */
public class MigratorAppDataProviderImpl extends DefaultMigratorAppDataProvider
{
	private static final String DEFAULT_PRODUCT_NAME = "Integration Server";

	public String getAppName()
	{
		return DEFAULT_PRODUCT_NAME;
	}

	@Override
	public String getAppDisplayName()
	{
		return DEFAULT_PRODUCT_NAME;
	}

	/**
	 * For a path under "instances" that does not end in IntegrationServer, the version is read
	 * from two levels up, e.g. .../IntegrationServer/instances/default gives
	 * .../IntegrationServer.
	 */
	public String getVersion(String dir)
	{
		// ensure that we have the right parent directory.
		if (!dir.endsWith("IntegrationServer") && dir.contains("instances"))
		{
			File isHomeDir = new File(dir);
			dir = isHomeDir.getParentFile().getParent();
		}

		try
		{
			return MigrationUtil.getVersion(dir);
		}
		catch (IOException e)
		{
			// An unreadable version is reported as null rather than an exception.
			return null;
		}
	}

	public InputStream getMigratorsConfig() throws MigrationException
	{
		return MigratorAppDataProviderImpl.class.getResourceAsStream("/com/wm/app/b2b/server/migrate/migrators.cnf");
	}

	/**
	 * A source directory is valid only if the base check passes and a non-empty version can be
	 * read from it; any exception means invalid.
	 */
	@Override
	public boolean isValidProductSrcDir(String path)
	{
		boolean isValid = false;
		try
		{
			if (super.isValidProductSrcDir(path))
			{
				String version=MigrationUtil.getVersion(path);
				isValid=(version!=null && !version.isEmpty());
			}
		}
		catch(Exception e)
		{
			// if the version cannot be read, return false
		}
		return isValid;
	}
}
