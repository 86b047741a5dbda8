package com.webmethods.sc.auditing.api;

/**
 * Stand-in for the auditing framework's base field type, holding the column name,
 * the JDBC type (java.sql.Types), whether nulls are allowed and the width.
 */
public class WmAuditFieldType implements IWmAuditFieldType
{
    private final String columnName;
    private final int jdbcType;
    private final boolean nullOk;
    private final int length;

    public WmAuditFieldType(String columnName, int jdbcType, boolean nullOk, int length)
    {
        this.columnName = columnName;
        this.jdbcType = jdbcType;
        this.nullOk = nullOk;
        this.length = length;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public int getJdbcType()
    {
        return jdbcType;
    }

    public int getLength()
    {
        return length;
    }

    public boolean isNullOk()
    {
        return nullOk;
    }
}
