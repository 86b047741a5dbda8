/*
 * A user group built on UGClass that narrows add to User and reports its name qualified by source.
 */
package com.wm.app.b2b.server;

/**
 * User group.
 *
 */

public class Group
    extends UGClass
{
    public Group()
    {
    }

    public Group(String name)
    {
        super(name);
    }

    public User add(User user)
    {
        return (User) super.add(user);
    }

    /**
     * With source equal to 1, a group named admins reports "local/admins"; any other source
     * returns the bare name.
     */
    public String getSourceName()
    {
        // locally defined groups are prefixed
        if (source == 1)
            return "local/" + name;
        else
            return name;
    }
}
