/*
 * Represents a server user that adds a digest-authentication flag and a map of free-form
 * properties to the behaviour it inherits from UGClass. The flag is reachable both through typed
 * accessors and through the generic string-keyed value API, where it travels as the text "true" or
 * "false". Administrator and replicator status are not stored here; each is looked up as
 * membership in a group held by UserManager.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends UGClass {
	/**
	 * Starts false in both constructors; changed by setAllowDigestAuth or by setValue with the key
	 * "allowDigestAuth".
	 */
	boolean allowDigestAuth;
	
    public User() {
        super();
        this.allowDigestAuth=false;
        this.properties = new HashMap<String, Object>(1);
    }

    public User(String name) {
        super(name);
        this.allowDigestAuth=false;
        this.properties = new HashMap<String, Object>(1);
    }

	public boolean isAllowDigestAuth() {
		return allowDigestAuth;
	}

	public void setAllowDigestAuth(boolean allowDigestAuth) {
		this.allowDigestAuth = allowDigestAuth;
	}

    public Object getValue(String valueName) {
        // The flag is returned as a String, not a Boolean, so callers of the generic API always
        // see text.
        if (valueName.equals("allowDigestAuth")) {
            return String.valueOf(isAllowDigestAuth());
        } else {
            return super.getValue(valueName);
        }
    }

    public void setValue(String valueName, Object value) {
        if (valueName.equals("allowDigestAuth")) {
            // Only the exact, case-sensitive text "true" or "false" changes the flag; any other
            // value, such as "TRUE" or "yes", leaves it as it was.
            if (value.toString().equals("true"))
            		this.allowDigestAuth = true;
            else if (value.toString().equals("false"))
            	this.allowDigestAuth = false;
        } else
            super.setValue(valueName, value);
    }

    public String[] getValueKeys() {
    	String[] tmp=super.getValueKeys();
    	List<String> list = new ArrayList<String>();
    	for (int i = 0; i < tmp.length; i++) {
    		list.add(tmp[i]);
        }
        // The flag's key always comes after every key the superclass reports.
        list.add("allowDigestAuth");
        return list.<String>toArray(new String[0]);
    }

    public Group add(Group group) {
        return (Group) super.add(group);
    }

    public boolean isAdministrator() {
        return UserManager.getAdminGroup().hasMember(this);
    }

    public boolean isReplicator() {
        return UserManager.getReplicatorGroup().hasMember(this);
    }

    public String getSourceName() {
        // source 1 denotes a locally defined user
        if (source == 1) {
            // A user named "bob" with source 1 yields "local/bob"; any other source yields just
            // "bob".
            return "local/" + name;
        } else {
            return name;
        }
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }


    /**
     * Both constructors allocate this map, so the property accessors work on a freshly built user.
     */
    Map<String, Object>properties;  
}
