/*
 * Makes a BrokerAdminTypeDef with the Broker struct field type code. Only a BrokerException from
 * the constructor is converted, into a TypeCoderException, so callers see one exception type.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

public class EventTypeStructBuilder extends BrokerEventTypeDefBuilder
{
    static BrokerAdminTypeDef build(String name, int dim, 
                         String comment, EventTypeDefContext context) throws TypeCoderException
    {
        // broker struct field type
        short defType = 130;

        try
        {
            return new BrokerAdminTypeDef(defType);
        }
        catch (BrokerException e)
        {
            throw new TypeCoderException(e);
        }
    } // build()

}   // com.wm.app.b2b.broker.conv.EventTypeStructBuilder
