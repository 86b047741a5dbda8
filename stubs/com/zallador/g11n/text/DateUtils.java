package com.zallador.g11n.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in for the globalization library's date helpers.
 */
public final class DateUtils
{
    private DateUtils()
    {
    }

    /** The date in GMT as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
    public static String getGmtDateTimeString(Date date)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }
}
