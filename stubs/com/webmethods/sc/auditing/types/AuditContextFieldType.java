package com.webmethods.sc.auditing.types;

import java.sql.Types;

import com.webmethods.sc.auditing.api.WmAuditFieldType;

/**
 * Stand-in for the auditing framework's internal field type of a context id (a UUID in its 36-character form).
 */
public class AuditContextFieldType extends WmAuditFieldType
{
    public AuditContextFieldType()
    {
        super("CONTEXTID", Types.CHAR, true, 36);
    }
}
