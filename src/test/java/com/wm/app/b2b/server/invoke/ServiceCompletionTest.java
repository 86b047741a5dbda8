package com.wm.app.b2b.server.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The listeners told when a top-level service completes, in the order of their priorities. */
class ServiceCompletionTest {

    static final List<String> told = new ArrayList<>();

    static class Listener implements IServiceCompletionListener {
        final String name;
        final int priority;
        Listener(String name, int priority) { this.name = name; this.priority = priority; }
        public int getPriorityID() { return priority; }
        public void serviceSucceeded(IData pipeline) { told.add(name); }
        public void serviceFailed(IData input, IData error) { told.add(name); }
    }

    @Test
    void eachListenerIsToldOnceAndARemovedOneNot() throws Exception {
        InvokeState.setCurrentState(new InvokeState());
        ServiceCompletionImpl completion = ServiceCompletionImpl.getInstance();
        Listener commit = new Listener("commit", ServiceCompletionImpl.ART_LISTENER);
        Listener cleanup = new Listener("cleanup", ServiceCompletionImpl.TXM_LISTENER);
        Listener removed = new Listener("removed", ServiceCompletionImpl.ART_LISTENER);
        completion.addListener(commit);
        completion.addListener(cleanup);
        completion.addListener(new Listener("jms", ServiceCompletionImpl.JMS_LISTENER));
        completion.addListener(new Listener("mtom", ServiceCompletionImpl.MTOM_LISTENER));
        completion.addListener(removed);
        completion.addListener(commit);
        completion.addListener(cleanup);
        completion.removeListener(removed);

        completion.serviceCompleted(true);
        assertEquals(4, told.size(), told.toString());
        assertEquals("commit", told.get(0));
        assertEquals(List.of("jms", "mtom"), told.subList(1, 3).stream().sorted().toList());
        assertEquals("cleanup", told.get(3));
    }
}
