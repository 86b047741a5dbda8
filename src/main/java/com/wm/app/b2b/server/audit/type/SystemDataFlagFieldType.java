/*
 * Declares the SystemDataFlag audit field type as a SQL DECIMAL of size 3.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class SystemDataFlagFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public SystemDataFlagFieldType()
    {
	super("SystemDataFlag", Types.DECIMAL, true, 3); 
    }
}
