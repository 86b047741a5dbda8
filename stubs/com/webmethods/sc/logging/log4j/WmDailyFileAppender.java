package com.webmethods.sc.logging.log4j;

import org.apache.log4j.Layout;

/**
 * Stand-in for the logging framework's daily file appender over log4j 1.2: rolls
 * the file over only when the period of the date pattern ends.
 */
public class WmDailyFileAppender extends WmTimeOrSizeAppender
{
    public WmDailyFileAppender(Layout layout, String filename, String datePattern)
    {
        super(layout, filename, datePattern, "FILE");
    }
}
