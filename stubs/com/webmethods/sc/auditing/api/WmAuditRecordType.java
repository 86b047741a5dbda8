package com.webmethods.sc.auditing.api;

/**
 * Stand-in for the auditing framework's base record type. Subclasses pass their
 * record name and field types; the type name is the subclass's class name.
 */
public class WmAuditRecordType implements IWmAuditRecordType
{
    private final String name;
    private final IWmAuditFieldType[] fieldTypes;

    public WmAuditRecordType(String name, IWmAuditFieldType[] fieldTypes)
    {
        this.name = name;
        this.fieldTypes = fieldTypes == null ? new IWmAuditFieldType[0] : fieldTypes;
    }

    public String getName()
    {
        return name;
    }

    public String getTypeName()
    {
        return getClass().getName();
    }

    public IWmAuditFieldType[] getFieldTypes()
    {
        return fieldTypes;
    }
}
