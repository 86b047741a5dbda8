/*
 * Declares the Status field as a SQL DECIMAL of size 10; its boolean flag is false, unlike the
 * other field types here.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class StatusFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public StatusFieldType()
    {
	super("Status", Types.DECIMAL, false, 10); 
    }
}
