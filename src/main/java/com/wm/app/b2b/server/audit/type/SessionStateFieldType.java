/*
 * Declares the SessionState audit field type as a SQL DECIMAL of size 16.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class SessionStateFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public SessionStateFieldType()
    {
	super("SessionState", Types.DECIMAL, true, 16); 
    }
}
