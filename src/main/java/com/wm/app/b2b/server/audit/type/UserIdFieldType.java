/*
 * Declares the UserID audit field type as a SQL VARCHAR of size 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class UserIdFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public UserIdFieldType()
    {
	super("UserID", Types.VARCHAR, true, 64);
    }
}
