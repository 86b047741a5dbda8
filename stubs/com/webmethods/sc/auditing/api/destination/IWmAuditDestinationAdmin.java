package com.webmethods.sc.auditing.api.destination;

import com.webmethods.sc.auditing.api.config.IWmDestinationConfig;

/**
 * Stand-in for the admin of one running audit destination.
 */
public interface IWmAuditDestinationAdmin
{
    IWmDestinationConfig getConfiguration();
}
