package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The server's global variables, kept by GlobalVariablesManager in config/globalVariables.cnf.
 */
public final class globalvariables
{
    /** Lists each variable under "globalVariables" with its key, value and isSecure. */
    public static final void listGlobalVariables(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "globalVariables", GlobalVariablesManager.getInstance().listGlobalVariables());
        c.destroy();
    }

    /** Adds the variable given by "key", "value" and "isSecure". */
    public static final void addGlobalVariable(IData pipeline) throws ServiceException
    {
        change(pipeline, false);
    }

    /** Changes the value of the variable given by "key". */
    public static final void editGlobalVariable(IData pipeline) throws ServiceException
    {
        change(pipeline, true);
    }

    /**
     * Add and edit read the same three inputs; edit selects the manager's edit call, otherwise
     * add. Any failure of the manager is rethrown as a ServiceException, and the cursor is
     * destroyed whether or not the call succeeds.
     */
    private static void change(IData pipeline, boolean edit) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "key");
        String value = IDataUtil.getString(c, "value");
        boolean secure = IDataUtil.getBoolean(c, "isSecure");
        try {
            if (edit) {
                GlobalVariablesManager.getInstance().editGlobalVariable(key, value, secure);
            } else {
                GlobalVariablesManager.getInstance().addGlobalVariable(key, value, secure);
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Removes the variable given by "key". */
    public static final void removeGlobalVariable(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String key = IDataUtil.getString(c, "key");
        // Only the key is needed, so the cursor is released before the manager is called.
        c.destroy();
        try {
            GlobalVariablesManager.getInstance().removeGlobalVariable(key);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
