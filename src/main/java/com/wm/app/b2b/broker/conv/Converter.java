/*
 * Base for the conversion classes, holding the direction constants. getClient takes the admin
 * client from the current BrokerSynchronizer, so a SyncException there stops the conversion before
 * any Broker call.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.data.IData;

/**
 * This class is the root of all converter class.
 *
 */
public abstract class Converter
{
    public static final int BROKER_TO_IS = 1;
    public static final int IS_TO_BROKER = 2;

    public static IData convert(int convertType)
    {
        return null;
    }
    
    protected static BrokerAdminClient getClient() throws SyncException
    {
        return BrokerSynchronizer.current().getAdminClient();
    } // getClient()

}
