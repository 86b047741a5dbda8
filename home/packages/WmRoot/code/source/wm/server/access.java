package wm.server;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Administration of the server's users, groups and ACLs.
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
            // Lines are split on LF or CRLF. A null users adds nothing, but users.cnf is still
            // saved.
            for (String line : users == null ? new String[0] : users.split("\\r?\\n")) {
                int semi = line.indexOf(';');
                // Only the name is trimmed. For example, "bob; pw" gives the password " pw".
                String name = (semi < 0 ? line : line.substring(0, semi)).trim();
                // Blank lines and existing users are skipped, so running this again does not
                // change their passwords.
                if (name.length() == 0 || UserManager.getUser(name) != null) {
                    continue;
                }
                User u = UserManager.addUser(name);
                if (semi >= 0) {
                    // A line without ';' adds a user with no password set.
                    u.setPassword(line.substring(semi + 1));
                }
                u.setEnabled(true);
            }
            // Saved once after all lines. A failure midway throws before this save.
            saveUsers();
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
        // allowDigestAuth is set on every call, not only when it is given.
        boolean digest = IDataUtil.getBoolean(c, "allowDigestAuth");
        c.destroy();
        try {
            User u = UserManager.getUser(name);
            if (u == null) {
                u = UserManager.addUser(name);
                // Only new users are enabled. The enabled state of an existing user is left as it
                // is.
                u.setEnabled(true);
            }
            // A null password leaves the current password unchanged.
            if (password != null) {
                u.setPassword(password);
            }
            u.setAllowDigestAuth(digest);
            // Groups are only added, never removed. Names of groups the server does not have are
            // skipped.
            for (int i = 0; groups != null && i < groups.length; i++) {
                Group g = UserManager.getGroup(groups[i]);
                if (g != null) {
                    g.add(u);
                }
            }
            saveUsers();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Deletes the user "username" (built-in users stay) and saves users.cnf. */
    public static final void userDelete(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "username");
        c.destroy();
        UserManager.deleteUser(name);
        // Saved even when no user was deleted.
        saveUsers();
    }

    /** Adds the group "groupname" if there is none and the existing users of "userList" to it; saves users.cnf. */
    public static final void groupUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "groupname");
        String[] users = IDataUtil.getStringArray(c, "userList");
        c.destroy();
        try {
            Group g = UserManager.getGroup(name);
            if (g == null) {
                g = UserManager.addGroup(name);
            }
            for (int i = 0; users != null && i < users.length; i++) {
                User u = UserManager.getUser(users[i]);
                if (u != null) {
                    g.add(u);
                }
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Saved outside the try, once the group changes are done.
        saveUsers();
    }

    /** Deletes the group "groupname" (built-in groups stay) and saves users.cnf. */
    public static final void groupDelete(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "groupname");
        c.destroy();
        UserManager.deleteGroup(name);
        saveUsers();
    }

    /**
     * Adds or replaces the ACL "aclname" that allows the groups of "allowList" and denies those of
     * "denyList" (groups this server does not have are left out); saves acls.cnf.
     */
    public static final void aclUpdate(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aclname");
        Group[] allow = groups(IDataUtil.getStringArray(c, "allowList"));
        Group[] deny = groups(IDataUtil.getStringArray(c, "denyList"));
        c.destroy();
        // Groups the server does not have are already dropped by groups().
        ACLManager.addGroup(name, allow, deny);
        saveAcls();
    }

    /** Deletes the ACL "aclname" (built-in ACLs stay) and saves acls.cnf. */
    public static final void aclDelete(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aclname");
        c.destroy();
        try {
            ACLManager.deleteGroup(name);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        saveAcls();
    }

    private static Group[] groups(String[] names)
    {
        List<Group> list = new ArrayList<Group>();
        for (int i = 0; names != null && i < names.length; i++) {
            Group g = UserManager.getGroup(names[i]);
            if (g != null) {
                list.add(g);
            }
        }
        // An empty or null list of names gives an empty array, not null.
        return list.toArray(new Group[list.size()]);
    }

    private static void saveUsers() throws ServiceException
    {
        // save reports failure by returning false, so it is turned into an exception here.
        if (!UserManager.save()) {
            throw new ServiceException("users.cnf could not be saved");
        }
    }

    private static void saveAcls() throws ServiceException
    {
        try {
            ACLManager.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
