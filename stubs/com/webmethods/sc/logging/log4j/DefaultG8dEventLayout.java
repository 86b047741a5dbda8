package com.webmethods.sc.logging.log4j;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for the logging framework's default layout of globalized events:
 * "timestamp [source] [component.subcomponent.key] LEVEL logger - message", one
 * line per event, the stack trace of a throwable after it.
 */
public class DefaultG8dEventLayout extends Layout
{
    public String format(LoggingEvent event)
    {
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat(ctx.getTimestampFormat()).format(new Date(event.getTimeStamp())));
        if (ctx.getEventSourceType() != null || ctx.getEventSourceId() != null) {
            sb.append(" [").append(ctx.getEventSourceType() == null ? "" : ctx.getEventSourceType());
            if (ctx.getEventSourceId() != null) {
                sb.append('@').append(ctx.getEventSourceId());
            }
            sb.append(']');
        }
        Object msg = event.getMessage();
        if (msg instanceof GlobalizedEvent) {
            GlobalizedEvent g = (GlobalizedEvent) msg;
            sb.append(" [").append(g.getComponentId());
            if (g.getSubcomponentId() != null) {
                sb.append('.').append(g.getSubcomponentId());
            }
            if (g.getMessageKey() != null) {
                sb.append('.').append(g.getMessageKey());
            }
            sb.append(']');
        }
        sb.append(' ').append(event.getLevel()).append(' ').append(event.getLoggerName()).append(" - ");
        sb.append(event.getRenderedMessage());
        sb.append(LINE_SEP);
        return sb.toString();
    }

    public boolean ignoresThrowable()
    {
        return true;
    }

    public void activateOptions()
    {
    }
}
