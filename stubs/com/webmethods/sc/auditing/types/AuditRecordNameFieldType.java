package com.webmethods.sc.auditing.types;

import java.sql.Types;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Stand-in for the auditing framework's internal field type of the name of the record type, first in every record.
 */
public class AuditRecordNameFieldType extends WmAuditFieldType
{
    public AuditRecordNameFieldType()
    {
        super("RECORDNAME", Types.VARCHAR, true, 32);
    }
}
