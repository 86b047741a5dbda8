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
    /**
     * Adds or updates the user "username": its password as given (a stored hash is kept as it
     * is), its groups from "groupList" and allowDigestAuth; saves users.cnf.
     */
    public static final void userUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        String password = IDataUtil.getString(c, "password");
        String[] groups = IDataUtil.getStringArray(c, "groupList");
        boolean digest = IDataUtil.getBoolean(c, "allowDigestAuth");
        c.destroy();
        try {
            User u = UserManager.getUser(name);
            if (u == null) {
                u = UserManager.addUser(name);
                u.setEnabled(true);
            }
            if (password != null) {
                u.setPassword(password);
            }
            u.setAllowDigestAuth(digest);
            for (int i = 0; groups != null && i < groups.length; i++) {
                com.wm.app.b2b.server.Group g = UserManager.getGroup(groups[i]);
                if (g != null) {
                    g.add(u);
                }
            }
            UserManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
