package com.webmethods.sc.logging.log4j;

import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.AppenderAttachableImpl;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Stand-in for the logging framework's asynchronous appender over log4j 1.2: events
 * go through a bounded queue to a daemon thread that passes them to the attached
 * appenders. When the queue is full the caller either writes the event itself
 * (sync on queue full) or gets an IllegalStateException.
 */
public class WmAsyncAppender extends AppenderSkeleton implements AppenderAttachable
{
    private final AppenderAttachableImpl appenders = new AppenderAttachableImpl();
    private volatile ArrayBlockingQueue<LoggingEvent> queue = new ArrayBlockingQueue<LoggingEvent>(128);
    private volatile boolean syncOnQueueFull;
    private Thread dispatcher;
    private volatile boolean closing;

    public WmAsyncAppender()
    {
    }

    public synchronized void setQueueSize(int size)
    {
        ArrayBlockingQueue<LoggingEvent> q = new ArrayBlockingQueue<LoggingEvent>(Math.max(1, size));
        queue.drainTo(q);
        queue = q;
    }

    public void setSyncOnQueueFull(boolean sync)
    {
        syncOnQueueFull = sync;
    }

    protected void append(LoggingEvent event)
    {
        event.getNDC();
        event.getThreadName();
        event.getMDCCopy();
        event.getRenderedMessage();
        event.getThrowableStrRep();
        startDispatcher();
        if (!queue.offer(event)) {
            if (syncOnQueueFull) {
                callAppenders(event);
            } else {
                throw new IllegalStateException("Log queue of appender " + getName() + " is full");
            }
        }
    }

    private synchronized void startDispatcher()
    {
        if (dispatcher == null && !closing) {
            dispatcher = new Thread(this::dispatch, "WmAsyncAppender-" + getName());
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    private void dispatch()
    {
        while (true) {
            LoggingEvent e;
            try {
                e = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                e = null;
            }
            if (e != null) {
                callAppenders(e);
            } else if (closing) {
                return;
            }
        }
    }

    private void callAppenders(LoggingEvent event)
    {
        synchronized (appenders) {
            appenders.appendLoopOnAppenders(event);
        }
    }

    public void close()
    {
        Thread t;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            closing = true;
            t = dispatcher;
        }
        if (t != null) {
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        LoggingEvent e;
        while ((e = queue.poll()) != null) {
            callAppenders(e);
        }
        synchronized (appenders) {
            Enumeration<?> en = appenders.getAllAppenders();
            while (en != null && en.hasMoreElements()) {
                ((Appender) en.nextElement()).close();
            }
        }
    }

    public boolean requiresLayout()
    {
        return false;
    }

    public void addAppender(Appender appender)
    {
        synchronized (appenders) {
            appenders.addAppender(appender);
        }
    }

    public Enumeration getAllAppenders()
    {
        synchronized (appenders) {
            return appenders.getAllAppenders();
        }
    }

    public Appender getAppender(String name)
    {
        synchronized (appenders) {
            return appenders.getAppender(name);
        }
    }

    public boolean isAttached(Appender appender)
    {
        synchronized (appenders) {
            return appenders.isAttached(appender);
        }
    }

    public void removeAllAppenders()
    {
        synchronized (appenders) {
            appenders.removeAllAppenders();
        }
    }

    public void removeAppender(Appender appender)
    {
        synchronized (appenders) {
            appenders.removeAppender(appender);
        }
    }

    public void removeAppender(String name)
    {
        synchronized (appenders) {
            appenders.removeAppender(name);
        }
    }
}
