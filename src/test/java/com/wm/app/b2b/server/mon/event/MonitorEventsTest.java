package com.wm.app.b2b.server.mon.event;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.mon.ISMInvParamException;
import com.wm.app.b2b.server.mon.filter.JournalLogFilter;
import com.wm.util.JournalLogger;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Monitoring subscribers getting the server's alarm events through the event manager. */
class MonitorEventsTest {

    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** Takes the alarms whose message starts with its prefix. */
    static class Monitor extends MatchAllEvents {
        final String prefix;
        Monitor(String name, String prefix) {
            super(e -> received.add(name + ":" + ((ISAlarmEvent) e).getFailedService() + ":" + ((ISAlarmEvent) e).getMessage()));
            this.prefix = prefix;
        }
        public boolean match(ISEvent event) { return ((ISAlarmEvent) event).getMessage().startsWith(prefix); }
    }

    @TempDir
    Path home;

    @Test
    void alarmsReachTheMatchingMonitorOnce() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        JournalLog.init(new String[] {"-log", "none"});
        JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), Server.getConfDir());
        EventManager.init();
        ISMonEvtMgr mgr = ISMonEvtMgr.getInstance();
        assertNotNull(mgr);

        assertThrows(ISMInvParamException.class, () -> mgr.subscribe(11, new Monitor("x", "")));
        Monitor disk = new Monitor("disk", "disk");
        mgr.subscribe(ISMonEvtMgr.IS_ALARM_EVENT, disk);
        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "disk full"));
        assertEquals("disk:folder:svc:disk full", received.poll(10, TimeUnit.SECONDS));
        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "cpu hot"));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        mgr.subscribe(ISMonEvtMgr.IS_ALARM_EVENT, new Monitor("any", ""));
        assertEquals(2, mgr.getNumSubscribers(ISMonEvtMgr.IS_ALARM_EVENT));

        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "cpu hot"));
        assertEquals("any:folder:svc:cpu hot", received.poll(10, TimeUnit.SECONDS));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        mgr.unsubscribe(ISMonEvtMgr.IS_ALARM_EVENT, disk);
        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "disk full"));
        assertEquals("any:folder:svc:disk full", received.poll(10, TimeUnit.SECONDS));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void aJournalLogFilterWithEmptiedCodesIsRestored() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        JournalLogFilter filter = JournalLogFilter.create();
        filter.add("X", 1, 2);
        filter.remove("X", 1, 2);
        filter.add("Y", 1, 2);
        filter.remove("Y", 1);
        filter.setFromData(filter.getAsData());
        assertArrayEquals(new int[] {1}, filter.getMajorCodes("X"));
        assertArrayEquals(new int[0], filter.getMajorCodes("Y"));
    }

    @Test
    void theErrorLogHandlerIsDestroyedBeforeTheServerHasStarted() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        JournalLog.init(new String[] {"-log", "none"});
        ServerErrorLogHandler handler = new ServerErrorLogHandler(JournalLog.getManager());
        assertTimeoutPreemptively(Duration.ofSeconds(10), handler::destroy);
    }
}
