/*
 * Maps each shipped JDBC function alias to a short English description. Standard ResourceBundle
 * lookups by alias reach the static contents table through getContents.
 */
package com.wm.app.jdbc.resources;

import java.util.ListResourceBundle;

/**
 * Resource bundle for shipped JDBC function aliases. This resource bundle should be internalized.
 */
public class JDBCFunctionResourceBundle extends ListResourceBundle
{
    /**
     * Returns the same static array on every call rather than a copy, and ListResourceBundle
     * builds its key lookup from it.
     */
    @Override
	public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a {alias, description} pair. A new shipped alias needs a row here, and the _en
     * subclass inherits these rows unchanged.
     */
    static final Object[][] contents =
    {
        { "ISInternal", "For internal use by IS facilities" },
        { "ISCoreAudit", "IS Core Audit Log Manager Function" },
        { "DocumentHistory", "Document History for Exactly Once Processing" },
        { "Xref", "Key Cross Referencing and Echo Suppression" },
        { "CentralUsers", "Central User Management Configuration" },
        { "ProcessAudit", "Process Audit Log Manager Function" },
        { "ProcessEngine", "Schema for Process Engine" },
        { "TN", "Trading Networks Function" },
        { "Adapters", "Adapters Function" },
        { "Reporting", "Analytical schema for Process Reporting" },
        { "Simulation", "Pool alias for simulation features" },
        { "Staging", "Intermediate schema for Process Reporting" },
        { "Archiving", "Schema for archiving data from the Process Audit and IS Core Audit schemas" }
    };
}
