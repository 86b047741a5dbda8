/*
 * Represents a CDS directory group or role as a server Group, tagged with its type, directory ID
 * and directory name. Both factories copy the name, ID and directory identity from a role or
 * group, leaving the directory fields null when the object reports no directory service. The full
 * constructor then turns a null directory name into "system". Membership checks go from cheapest
 * to most costly: the local members first, then the user's own membership, then CDSUserManager.
 */
package com.wm.app.b2b.server.cds;

import com.webmethods.sc.directory.IDirectoryGroup;
import com.webmethods.sc.directory.IDirectoryRole;
import com.webmethods.sc.directory.IDirectoryService;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.UGClass;

public class CDSGroup extends Group
{
    public static final String TYPE_GROUP = "GROUP";
    public static final String TYPE_ROLE  = "ROLE";
    
    /**
     * Stays TYPE_GROUP for groups built with the name-only constructors; createFromRole passes
     * TYPE_ROLE instead.
     */
    String type = TYPE_GROUP;
    String id = null;
    String directoryId = null;
    String directoryName = null;
    
    public CDSGroup()
    {
        super();    
    }
    
    public CDSGroup(String groupname)
    {
        super(groupname);
    }
    
    public CDSGroup(String groupname, String groupID, String groupType, String directoryID, String directoryName)
    {
        super(groupname);
        this.id = groupID;
        this.type = groupType;
        this.directoryId = directoryID;
        // A null directory name becomes "system", so groups made by this constructor always carry
        // a directory name and getSourceName never reports "Central/" for them.
        if(directoryName == null)
        {
            this.directoryName = "system";
        }
        else
        {
            this.directoryName = directoryName;
        }
        // directory service source
        setSource(4);
    }
    
    public String getID()
    {
        return id;
    }
    
    public String getDirID()
    {
        return directoryId;
    }
        
    public static CDSGroup createFromRole(IDirectoryRole role) 
    {
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = role.getDirectoryService();
        if ( dir != null )
        {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        
        return new CDSGroup(role.getName(),
                            role.getID(),
                            TYPE_ROLE,
                            dirId,
                            dirName);
    }
    
    public static CDSGroup createFromGroup(IDirectoryGroup group) 
    {
        String dirId = null;
        String dirName = null;
        IDirectoryService dir = group.getDirectoryService();
        if ( dir != null )
        {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        
        return new CDSGroup(group.getName(),
                            group.getID(),
                            TYPE_GROUP,
                            dirId,
                            dirName);
    }
    
    public boolean hasMember(UGClass member) 
    {
        // Only CDSUser members can belong; any other UGClass, and null, gives false before any
        // lookup is made.
        if (!(member instanceof CDSUser)) {
            return false;
        }
        
        // check local members first, then the user's membership, then CDS
        if (super.hasMember(member)) {
            return true;
        }
        
        
        if (((CDSUser)member).hasMember(this)) {
            return true;
        }
        
        // If no CDSUserManager instance exists, the answer is false rather than an exception.
        CDSUserManager cdsum = CDSUserManager.getInstance();
        if (cdsum == null)
            return false;
           
        return cdsum.hasMember((CDSUser)member, this);
    }
    
    public String getSourceName() 
    {
        // Example: directory "system" and group "Dev" give "system/Dev"; a group from a name-only
        // constructor has a null directoryName and gives "Central/Dev".
        if( ( directoryName != null ))
            return directoryName + '/' + getName();
        else
            return "Central/" + getName();
    }
}
