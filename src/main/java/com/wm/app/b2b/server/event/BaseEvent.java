package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.util.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * BaseEvent is the abstract base of the server's event types. Do not add
 * anything too application specific here (e.g., no service, session id etc.).
 * Keep things generic (e.g., only day, month, year etc. ) This class is
 * supposed to be subclassed by different event types.
 */
public abstract class BaseEvent extends Event
{

    /**
     * SS prints milliseconds padded to at least two digits: 5 ms becomes 05, 123 ms stays 123.
     */
    protected static final String DATE_STR_FORMAT = "yyyy/MM/dd HH:mm:ss.SS";
    /**
     * The empty locale keeps the output independent of the server's default locale.
     */
    protected static final SimpleDateFormat SIMPLE_DATE_FORMAT =
	new SimpleDateFormat(DATE_STR_FORMAT,
			     new Locale("", ""));


    public BaseEvent(Object o)
    {
	super(o);
    }

    public abstract String toString();

    public abstract IData getEventData();

    /** getSignature() returns a string to be used for filtering */
    public abstract String getSignature();

    /**
     * All subclasses share this one formatter.
     */
    public String formatDate(Date d)
    {
        synchronized (SIMPLE_DATE_FORMAT) {
            return(SIMPLE_DATE_FORMAT.format(d));
        }
    }

}
