/*
 * Lists server users for monitoring and reports each user's name, group memberships and mapped
 * certificate. create enumerates user names from UserManager and keeps a wrapper only for names
 * that still resolve to a User. Each wrapper stores just the name, and every getter resolves it
 * again through getUser. getUser checks permission on the user list service, audits it, and throws
 * InexistentResourceException if the user no longer exists.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;

import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

public class StructUserInfo
{
    static final NSName svc_getUsers = NSName.create("wm.server.access:userList");
    String gName;

    public static StructUserInfo[] create()
        throws ResourceAccessException, ISMException
    {
        if (!Util.permitInvoke(svc_getUsers))
            throw new ResourceAccessException(svc_getUsers.toString());
        Util.auditLog(svc_getUsers);

        // Matches are gathered in a Vector, so the returned array has exactly one entry per user
        // found and no null slots.
        Vector users = new Vector();
        Enumeration en = UserManager.listUsers();
        
        while (en.hasMoreElements())
        {
            String user = (String)en.nextElement();
            User u = UserManager.getUser(user);
            if (u != null)
                users.addElement(new StructUserInfo(user));
        }
        StructUserInfo[] userInfos = new StructUserInfo[users.size()];
        users.copyInto(userInfos);
        return userInfos;
    }

    StructUserInfo(String name)
    {
        gName = name;
    }

    private User getUser()
        throws InexistentResourceException, ResourceAccessException, ISMException
    {
        if (!Util.permitInvoke(svc_getUsers))
            throw new ResourceAccessException(svc_getUsers.toString());
        Util.auditLog(svc_getUsers);

        User u = UserManager.getUser(gName);
        if (u == null)
            throw new InexistentResourceException(ISMExceptionBundle.INEXISTENT_RESOURCE, gName);

        return u;
    }

    public String getName()
        throws InexistentResourceException, ResourceAccessException, ISMException
    {
        return getUser().getName();
    }

    public String[] getGroups()
        throws InexistentResourceException, ResourceAccessException, ISMException
    {
        User u = getUser();
        // The array is sized from membershipNames() but filled from membership(), one group name
        // per enumerated element.
        Vector membersOf = u.membershipNames();
        String[] strMembersOf = new String[membersOf.size()];
        int i = 0;
        for(Enumeration enn = u.membership(); enn.hasMoreElements(); ) 
        {
            String group = (String)enn.nextElement();
            strMembersOf[i++] = group;
        }
        return strMembersOf;
    }

    public String getCertificate()
        throws InexistentResourceException, ResourceAccessException, ISMException, CertificateException
    {
        User u = getUser();
        String cert = null;
        // Scans the certificate mappings in order and returns the string form of the first
        // certificate mapped to this user, or null when none matches.
        CertificateMapEntry[] cme = CertificateMapper.current().listMappings();
        for (int j = 0; j < cme.length; j++)
        {
            if (cme[j].getUser().equals(u))
            {
                cert = cme[j].getCertificate().toString();
                break;
            }
        }
        return cert;
    }
}
