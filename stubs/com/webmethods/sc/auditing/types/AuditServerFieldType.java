package com.webmethods.sc.auditing.types;

import java.sql.Types;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Stand-in for the auditing framework's internal field type of the id (host:port) of the server that wrote a record.
 */
public class AuditServerFieldType extends WmAuditFieldType
{
    public AuditServerFieldType()
    {
        super("SERVERID", Types.VARCHAR, true, 128);
    }
}
