/*
 * Represents a CDS directory principal as a server User, marked with source 4 and carrying its
 * principal ID and directory identity. Group and role membership loads lazily: membership and
 * membershipNames call populateMembers when the inherited members map is null or empty.
 * populateMembers asks the CDS session for the roles and groups of this user's ID and adds each
 * one as a CDSGroup. hasMember trusts the loaded members when there are any, and otherwise asks
 * CDSUserManager. The administrator and replicator checks go through ACLManager by ACL name.
 */
package com.wm.app.b2b.server.cds;

import com.webmethods.sc.directory.IDirectoryGroup;
import com.webmethods.sc.directory.IDirectoryPrincipal;
import com.webmethods.sc.directory.IDirectoryRole;
import com.webmethods.sc.directory.IDirectoryService;
import com.webmethods.sc.directory.IDirectorySession;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CDSUser extends User
{
    /**
     * This is the principal ID that populateMembers sends to the session; users built with the
     * first two constructors leave it null.
     */
    String id = null;
    String directoryId = null;
    String directoryName = null;
    
    public CDSUser()
    {
        super();
        // directory service source
        setSource(4);
    }
    
    public CDSUser(String sUserName)
    {
        super(sUserName);
        setSource(4);
    }   
    
    public String getID()
    {
        return id;
    }
    
    
    /**
     * createFromCDSPrincipal uses this constructor. Unlike CDSGroup, it keeps a null
     * directoryName, and getSourceName then reports "Central/".
     */
    public CDSUser(String userName, String userID, String directoryID, String directoryName)
    {
        super(userName);
        this.id = userID;
        this.directoryId = directoryID;
        this.directoryName = directoryName;
        setSource(4);
    }
    
    public boolean hasMember(UGClass member)
    {
        // Only CDSGroup instances count as memberships; other UGClass types and null give false.
        if(!(member instanceof CDSGroup))
            return false;
    
        // Once members holds any entries it is taken as complete, so a group missing from it gives
        // false without asking CDS. An empty map defers the question to CDSUserManager.
        if ((member != null) && (!members.isEmpty()))
        {
            if (super.hasMember(member)) 
                return true;
                return false;
        }
        else
        {
            CDSUserManager cdsum = CDSUserManager.getInstance();
            if (cdsum == null)
                return false;
               
            return cdsum.hasMember(this, (CDSGroup)member);
        }
    }    
        
    public boolean isAdministrator()
    {
        return ACLManager.allow("Administrators", this);
    }
    
	public boolean isReplicator()
    {
        return ACLManager.allow("Replicators", this);      
    }   
    
    public Enumeration membership()
    {
        // Loading runs only while the map is empty, so a user with no roles or groups in CDS
        // queries the session on every call.
        if (members==null || members.isEmpty())
            populateMembers();
        
        // The list is built from a shallow copy of the members map, not from the map itself.
        HashMap cloneHM = (HashMap)members.clone();
        
        return Collections.enumeration(UserManager.listUsers(cloneHM, false)); 
    }
    
    public Vector membershipNames()
    {
        if (members==null || members.isEmpty())
            populateMembers();
        
        return new Vector(UserManager.listUsers(members, false));

    }
    
    private void populateMembers()
    {
        CDSUserManager.debugLog(10, "CDSU.populateMembers fetching groups/roles");
        
        // get the membership from CDS
        IDirectorySession session = CDSUserManager.getSession(); 
        
        // roles
        List<IDirectoryRole> roles = session.getRoleMembership(getID());
        if(roles!=null)
        {
            Iterator<IDirectoryRole> i = roles.iterator();
            
            while (i.hasNext())
            {              
                IDirectoryRole role = i.next();
                if (role == null)
                    continue;           
                   
                add(CDSGroup.createFromRole(role));
            }
        }
       
        // groups
        List<IDirectoryGroup> groups = session.getGroupMembership(getID());
        if(groups!=null)
        {
            Iterator<IDirectoryGroup> i = groups.iterator();
            
            while (i.hasNext())
            {              
                IDirectoryGroup group = i.next();
                if (group == null)
                    continue;           
                   
                add(CDSGroup.createFromGroup(group));
            }
        }
         
    }

    //factory to create new instance of a CDSUser for a CDS Principal
    public static CDSUser createFromCDSPrincipal(IDirectoryPrincipal principal) 
    {
        // The directory ID and name stay null when the principal reports no directory service.
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = principal.getDirectoryService();
        if ( dir != null )
        {
            dirId = dir.getID();
            dirName = dir.getName();
        }
      return new CDSUser (principal.getName(),
                          principal.getID(),
                    dirId,
                    dirName);
    }

    
    public String getSourceName() 
    {
        // Example: directory "ldap1" and user "jo" give "ldap1/jo"; a null directoryName gives
        // "Central/jo".
        if( ( directoryName != null ))
            return directoryName + '/' + getName();
        else
            return "Central/" + getName();
    }   
      
}
