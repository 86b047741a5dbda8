package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Administration of the server's users and groups.
 */
public final class access
{
    /**
     * Adds the users of "users", one a line, each written name;password, enabled, and saves
     * users.cnf. A user that exists already is left as it is.
     */
    public static final void addUsers(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String users = IDataUtil.getString(c, "users");
        c.destroy();
        try {
            for (String line : users == null ? new String[0] : users.split("\\r?\\n")) {
                int semi = line.indexOf(';');
                String name = (semi < 0 ? line : line.substring(0, semi)).trim();
                if (name.length() == 0 || UserManager.getUser(name) != null) {
                    continue;
                }
                User u = UserManager.addUser(name);
                if (semi >= 0) {
                    u.setPassword(line.substring(semi + 1));
                }
                u.setEnabled(true);
            }
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
