/*
 * Describes rejected messages. create returns an array of 100 unfilled slots. Each getter returns
 * a fixed value without reading any message: ID "0", false, sequence and delivery count 0, the
 * current time for both timestamps, and the text "error".
 */
package com.wm.app.b2b.server.mon;

import java.util.Date;

public class StructRejectedMsgs
{
    public static StructRejectedMsgs[] create()
        throws ISMException
    {
        return new StructRejectedMsgs[100];
    }

    StructRejectedMsgs()
    {
    }

    public String getMessageID()
    {
        return "0";
    }

    public boolean fromPublisher()
    {
        return false;
    }

    public int getMessageSequence()
    {
        return 0;
    }

    public int getDeliveryCount()
    {
        return 0;
    }

    public Date getTimePersisted()
    {
        return new Date();
    }

    public Date getTimeRejected()
    {
        return new Date();
    }

    public String getErrorMessage()
    {
        return "error";
    }
}
