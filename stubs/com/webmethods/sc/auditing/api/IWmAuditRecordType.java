package com.webmethods.sc.auditing.api;

/**
 * Stand-in for the auditing framework's record type: a named list of field types.
 * The name is the table name in a database and the file name prefix on disk;
 * the type name identifies the record type class.
 */
public interface IWmAuditRecordType
{
    String getName();

    String getTypeName();

    IWmAuditFieldType[] getFieldTypes();
}
