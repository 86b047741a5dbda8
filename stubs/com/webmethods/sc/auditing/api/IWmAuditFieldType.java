package com.webmethods.sc.auditing.api;

/**
 * Stand-in for the auditing framework's field type: one column of an audit record,
 * with its fixed width in log files and its JDBC type and column in a database.
 */
public interface IWmAuditFieldType
{
    String getColumnName();

    int getJdbcType();

    int getLength();

    boolean isNullOk();
}
