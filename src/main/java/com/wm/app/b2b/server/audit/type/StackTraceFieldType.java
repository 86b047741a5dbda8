/*
 * Declares an audit field type named ErrStackTrace, a SQL VARCHAR of size 2000.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class StackTraceFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public StackTraceFieldType()
    {
	super("ErrStackTrace", Types.VARCHAR, true, 2000);
    }
}
