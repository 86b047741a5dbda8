/*
 * A server User for identities registered through ILiveContainerUserManager. Both constructors set
 * source 7, which removeUser checks before it changes its map, and getSourceName prefixes the name
 * with iLiveContainer/.
 */
package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.User;

public class ILiveContainerUser extends User {

    public ILiveContainerUser() {
        super();
        setSource(7);
    }

    public ILiveContainerUser(String name) {
        super(name);
        setSource(7);
    }

    public String getSourceName() {
        return "iLiveContainer/" + getName();
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("UID: " + getName()).append(", ").append("Members: " + members.keySet());

        return sb.toString();
    }
    
}
