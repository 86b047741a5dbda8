package wm.server.metadata;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.metadata.util.APConfiguration;

/**
 * The asset publisher's settings (APConfiguration, assetpublisher.cnf of its package): this
 * server's identifier and the metadata library it publishes to.
 */
public final class Admin
{
    /** Returns IS_IDENTIFIER, MDL_URL and MDL_USERNAME. */
    public static final void getConfiguration(IData pipeline) throws ServiceException
    {
        APConfiguration ap = APConfiguration.getInstance();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, APConfiguration.KEY_IS_IDENTIFIER, ap.getIdentifier());
        IDataUtil.put(c, APConfiguration.KEY_LIBRARY_URL, ap.getLibraryURL());
        IDataUtil.put(c, APConfiguration.KEY_LIBRARY_USERNAME, ap.getLibraryUsername());
        c.destroy();
    }

    /**
     * Sets IS_IDENTIFIER, MDL_URL, MDL_USERNAME and MDL_PASSWORD (kept in the password store)
     * and saves them. Returns "successMessage", or "errorMessage" when they cannot be saved.
     */
    public static final void setConfiguration(IData pipeline) throws ServiceException
    {
        APConfiguration ap = APConfiguration.getInstance();
        IDataCursor c = pipeline.getCursor();
        for (String key : new String[] { APConfiguration.KEY_IS_IDENTIFIER, APConfiguration.KEY_LIBRARY_URL, APConfiguration.KEY_LIBRARY_USERNAME }) {
            // Each field is set from the pipeline as given, so a missing key sets null.
            ap.setField(key, IDataUtil.getString(c, key));
        }
        ap.setPasswordField(APConfiguration.KEY_LIBRARY_PASSWORD, IDataUtil.getString(c, APConfiguration.KEY_LIBRARY_PASSWORD));
        try {
            // The package's config directory is created first, so the first save has a directory
            // to write into.
            ServerAPI.getPackageConfigDir(APConfiguration.PACKAGE_NAME).mkdirs();
            ap.write();
            IDataUtil.put(c, "successMessage", "Metadata library settings saved");
        } catch (Exception e) {
            // A save failure is reported in errorMessage, not thrown. The fields set above stay
            // changed in memory.
            IDataUtil.put(c, "errorMessage", "Metadata library settings not saved: " + e.getMessage());
        }
        c.destroy();
    }
}
