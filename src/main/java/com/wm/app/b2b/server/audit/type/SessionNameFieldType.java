/*
 * Declares the SessionName audit field type as a SQL VARCHAR of size 128.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class SessionNameFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public SessionNameFieldType()
    {
	super("SessionName", Types.VARCHAR, true, 128); 
    }
}
