package com.webmethods.sc.auditing.types;

import java.sql.Types;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Stand-in for the auditing framework's internal field type of a timestamp; its width holds the default GMT pattern and the longer patterns a file date format may set.
 */
public class AuditDateFieldType extends WmAuditFieldType
{
    public AuditDateFieldType()
    {
        super("AUDITTIMESTAMP", Types.TIMESTAMP, true, 30);
    }
}
