package com.wm.app.b2b.server.event;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event types, subscribers and their delivery and persistence, as Server.run starts the event manager. */
class EventManagerTest {

    /** Records each event it gets, with its own ID, in a queue the test reads. */
    public static class RecordingSubscriber extends EventSubscriber {
        static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public RecordingSubscriber() { super(true); }
        RecordingSubscriber(boolean enabled) { super(enabled); }

        public boolean processEvent(Event event) {
            received.add(getID() + ":" + ((BaseEvent) event).getSignature());
            return true;
        }
    }

    @TempDir
    Path home;

    private static List<EventSubscriber> subscribers(String type) {
        List<EventSubscriber> l = new ArrayList<>();
        for (Enumeration e = EventManager.getSubscribers(type); e.hasMoreElements();)
            l.add((EventSubscriber) e.nextElement());
        return l;
    }

    @Test
    void subscribersGetEventsAndSurviveRestart() throws Exception {
        Server.setResources(new Resources(home.toString(), true));
        EventManager.init();

        assertFalse(EventManager.hasSubscribers("Alarm Event"));
        RecordingSubscriber off = new RecordingSubscriber(false);
        RecordingSubscriber on = new RecordingSubscriber(true);
        assertTrue(EventManager.subscribe("Alarm Event", off));
        assertTrue(EventManager.subscribe("com.wm.app.b2b.server.event.AlarmEvent", on));
        assertFalse(EventManager.subscribe("No Such Event", new RecordingSubscriber(true)));
        assertTrue(EventManager.hasSubscribers("com.wm.app.b2b.server.event.AlarmEvent"));
        assertNotEquals(off.getID(), on.getID());

        // the disabled subscriber comes first, so once the enabled one has the event it was skipped
        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "disk full"));
        assertEquals(on.getID() + ":disk full", RecordingSubscriber.received.poll(10, TimeUnit.SECONDS));
        assertNull(RecordingSubscriber.received.poll(200, TimeUnit.MILLISECONDS));

        // an event type with no subscribers is delivered to nobody
        EventManager.sendEvent(new ReplicationEvent());
        assertNull(RecordingSubscriber.received.poll(200, TimeUnit.MILLISECONDS));

        // a service subscriber with a filter on the event signature
        BaseSubscriber svc = new BaseSubscriber("*disk*", "folder:onDisk", "disk alarms", true);
        assertTrue(EventManager.subscribe("Alarm Event", svc));

        // shutdown saves the subscribers; the next start reads them back
        EventManager.shutdown();
        assertTrue(new File(Server.getConfDir(), "eventcfg.bin").isFile());
        EventManager.unsubscribe("Alarm Event", off.getID());
        EventManager.unsubscribe("Alarm Event", on.getID());
        EventManager.unsubscribe("Alarm Event", svc.getID());
        assertFalse(EventManager.hasSubscribers("Alarm Event"));
        EventManager.init();
        List<EventSubscriber> back = subscribers("Alarm Event");
        assertEquals(3, back.size());
        BaseSubscriber svcBack = (BaseSubscriber) back.remove(2);
        assertEquals(List.of("*disk*", "folder:onDisk", "disk alarms"), List.of(svcBack.gFilter, svcBack.gSVC, svcBack.gComment));
        assertTrue(svcBack.interested(new AlarmEvent(new Date(), "s", "ssn", "disk full")));
        assertFalse(svcBack.interested(new AlarmEvent(new Date(), "s", "ssn", "cpu hot")));
        EventManager.unsubscribe("Alarm Event", svcBack.getID());
        // the default stat event handler is carried over, not added a second time
        List<EventSubscriber> stat = subscribers("Stat Event");
        assertEquals(1, stat.size());
        assertEquals("pub.event.stats:logToFile", ((BaseSubscriber) stat.get(0)).gSVC);
        assertFalse(back.get(0).isEnabled());
        assertTrue(back.get(1).isEnabled());
        int onId = back.get(1).getID();

        EventManager.enableSubscriber("Alarm Event", back.get(0).getID(), true);
        EventManager.unsubscribe("Alarm Event", onId);
        EventManager.sendEvent(new AlarmEvent(new Date(), "folder:svc", "ssn", "again"));
        assertEquals(back.get(0).getID() + ":again", RecordingSubscriber.received.poll(10, TimeUnit.SECONDS));
        assertNull(RecordingSubscriber.received.poll(200, TimeUnit.MILLISECONDS));
        EventManager.shutdown();
    }

    /** A GD start event, whose map the event keeps, sent to two remote subscribers over their links. */
    @Test
    void eachRemoteSubscriberSendsTheEventUnderItsOwnName() {
        List<String> names = new ArrayList<>();
        ILink link = (ILink) Proxy.newProxyInstance(ILink.class.getClassLoader(), new Class[] { ILink.class },
                (p, m, a) -> {
                    if (m.getName().equals("send"))
                        names.add(IDataUtil.getString(((IData) a[3]).getCursor(), "EVENT_NAME"));
                    return null;
                });
        WmMessage request = WmMessage.createMessage("u1", "subscribe", null, null, WmMessage.TYPE_REQUEST, null);
        GDStartEvent event = new GDStartEvent("t", "tid", "folder:svc", "ok");
        for (String name : new String[] { "first", "second" })
            assertTrue(new RemoteSubscriber(name, link, request, true).processEvent(event));
        assertEquals(List.of("first", "second"), names);
        assertNull(IDataUtil.get(event.getEventData().getCursor(), "EVENT_NAME"), "the event's own map is left as it was");
    }
}
