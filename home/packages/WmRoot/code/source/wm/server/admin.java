package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;

/**
 * The server's settings (server.cnf).
 */
public final class admin
{
    /** Sets each "watt." setting of the pipeline to its value and saves server.cnf. */
    public static final void setSettings(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        // Only keys starting with "watt." are set, each with the value object as it is. Other keys
        // are ignored, and server.cnf is saved even when none match.
        while (c.next()) {
            if (c.getKey().startsWith("watt.")) {
                Config.setProperty(c.getKey(), c.getValue());
            }
        }
        c.destroy();
        try {
            Server.saveConfiguration();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
