/*
 * Declares the SystemData audit field type as a SQL BLOB, passing size 0.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class SystemDataFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public SystemDataFieldType()
    {
	super("SystemData", Types.BLOB, true, 0); 
    }
}
