/*
 * Declares the TxErrMsg audit field type as a SQL VARCHAR of size 1024.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

public class TxErrorMessageFieldType extends AuditFieldType
{
    /**
     * Constructor
     */
    public TxErrorMessageFieldType()
    {
	super("TxErrMsg", Types.VARCHAR, true, 1024); 
    }
}
