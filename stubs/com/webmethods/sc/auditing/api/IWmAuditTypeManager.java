package com.webmethods.sc.auditing.api;

/**
 * Stand-in for the auditing framework's type manager: hands out one shared
 * instance of each field type class, by class name.
 */
public interface IWmAuditTypeManager
{
    /**
     * @return the field type of that class, or null if it can't be loaded or made
     */
    IWmAuditFieldType getAuditFieldType(String className);
}
