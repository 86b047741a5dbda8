/*
 * Declares the StringValue field type as a VARCHAR mapped to the STRINGVALUE column.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class StringValueFieldType extends AuditFieldType
{
    /**
     * Read once at class load through getColumnLength, then shared by all instances.
     */
    private static int len = getColumnLength("ISCoreAudit", 
					     "WMSERVICECUSTOMFLDS", 
					     "STRINGVALUE", 1024);

    /**
     * Constructor
     */
    public StringValueFieldType()
    {
	super("StringValue", "STRINGVALUE", Types.VARCHAR, true, len); 
    }
}
