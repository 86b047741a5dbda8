/*
 * Declares the TxMsg audit field type as a SQL VARCHAR of size 128.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class TxMessageFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public TxMessageFieldType()
    {
	super("TxMsg", Types.VARCHAR, true, 128); 
    }
}
