package com.webmethods.sc.auditing.api;

import com.webmethods.sc.auditing.api.config.IWmAuditingConfigurator;
import com.webmethods.sc.auditing.api.logger.IWmAuditLoggerProvider;
import com.webmethods.sc.auditing.impl.AuditingRuntime;

/**
 * Stand-in for the auditing framework's entry point: gives the type manager,
 * administrator, configurator and logger provider of the in-process engine.
 */
public final class WmAuditingComponent
{
    private WmAuditingComponent()
    {
    }

    public static IWmAuditTypeManager getTypeManager()
    {
        return AuditingRuntime.instance();
    }

    public static IWmAuditingAdministrator getAdministrator()
    {
        return AuditingRuntime.instance();
    }

    public static IWmAuditingConfigurator getConfigurator()
    {
        return AuditingRuntime.instance();
    }

    public static IWmAuditLoggerProvider getLoggerProvider()
    {
        return AuditingRuntime.instance();
    }
}
