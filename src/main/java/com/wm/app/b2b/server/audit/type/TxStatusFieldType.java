/*
 * Declares the TxStatus audit field type as a SQL DECIMAL of size 16.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class TxStatusFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public TxStatusFieldType()
    {
	super("TxStatus", Types.DECIMAL, true, 16); 
    }
}
