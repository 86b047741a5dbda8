package com.zallador.is.metadata.util;

import com.zallador.is.util.IDataConfiguration;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;

/**
 * Settings of the asset publisher, kept in config/assetpublisher.cnf of its package: the
 * identifier of this server in asset URIs, the host name to publish, and the metadata library
 * (registry) URL and user. The password is kept in the outbound password store; the file holds
 * its handle.
 */
public class APConfiguration extends IDataConfiguration
{
    /**
     * The package whose config directory holds the settings file.
     */
    public static final String PACKAGE_NAME = "WmAssetPublisher";
    public static final String FILE_NAME = "assetpublisher.cnf";

    public static final String KEY_IS_IDENTIFIER = "IS_IDENTIFIER";
    public static final String KEY_HOST_NAME = "IS_HOSTNAME";
    public static final String KEY_LIBRARY_URL = "MDL_URL";
    public static final String KEY_LIBRARY_USERNAME = "MDL_USERNAME";
    public static final String KEY_LIBRARY_PASSWORD = "MDL_PASSWORD";
    /** "true" when the registry offers its application framework, so richer asset kinds can be published. */
    public static final String KEY_CSAF_ENABLED = "CSAF_ENABLED";

    /**
     * Shared by getInstance(). The synchronized getter keeps two threads from each building their
     * own.
     */
    private static APConfiguration _instance;

    /** The configuration of the running server, read from the package's config directory once. */
    public static synchronized APConfiguration getInstance()
    {
        if (_instance == null) {
            _instance = new APConfiguration(new File(ServerAPI.getPackageConfigDir(PACKAGE_NAME), FILE_NAME));
        }
        return _instance;
    }

    /** A configuration read from the given file (or, when it does not exist, the defaults written to it). */
    public static APConfiguration getInstance(File configFile)
    {
        // Never the shared instance: each call builds a new object for the given file.
        return new APConfiguration(configFile);
    }

    public static boolean isCSAFEnabled()
    {
        // A missing setting counts as false.
        return getInstance().getBooleanField(KEY_CSAF_ENABLED, false);
    }

    protected APConfiguration(File configFile)
    {
        super(configFile);
        if (getIData() == null) {
            // an unreadable file gives the defaults without overwriting it
            initData();
        }
    }

    @Override
    public String getPasswordSuffix()
    {
        return ".metadata";
    }

    @Override
    public void initData()
    {
        // The defaults set only the identifier and the framework flag. Host name, library URL,
        // user and password handle stay unset.
        IData data = IDataFactory.create();
        IDataCursor dc = data.getCursor();
        IDataUtil.put(dc, KEY_IS_IDENTIFIER, defaultIdentifier());
        IDataUtil.put(dc, KEY_CSAF_ENABLED, "false");
        dc.destroy();
        setIData(data);
    }

    /** The server's name and primary port, e.g. "host_5555". */
    private static String defaultIdentifier()
    {
        // This is computed on every call, so it follows the server's current name and port.
        return ServerAPI.getServerName() + "_" + ServerAPI.getCurrentPort();
    }

    /** The identifier of this server in physical asset URIs; the default when none is set. */
    public String getIdentifier()
    {
        String id = getStringField(KEY_IS_IDENTIFIER);
        // An empty identifier counts as unset, just like a missing one.
        return (id == null || id.length() == 0) ? defaultIdentifier() : id;
    }

    /** The configured host name to publish; null when none is set. */
    public String getHostName()
    {
        return getStringField(KEY_HOST_NAME);
    }

    public String getLibraryURL()
    {
        return getStringField(KEY_LIBRARY_URL);
    }

    public String getLibraryUsername()
    {
        return getStringField(KEY_LIBRARY_USERNAME);
    }

    /** The password from the outbound password store; null when none is stored. */
    public String getLibraryPassword()
    {
        // The store is asked only when the file holds a handle under MDL_PASSWORD.
        return getStringField(KEY_LIBRARY_PASSWORD) == null ? null : getPasswordField(KEY_LIBRARY_PASSWORD);
    }
}
