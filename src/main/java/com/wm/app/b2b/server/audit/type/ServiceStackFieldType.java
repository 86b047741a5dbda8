/*
 * Declares the ServiceStack audit field type as a SQL VARCHAR of size 256.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class ServiceStackFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public ServiceStackFieldType()
    {
	super("ServiceStack", Types.VARCHAR, true, 256); 
    }
}
