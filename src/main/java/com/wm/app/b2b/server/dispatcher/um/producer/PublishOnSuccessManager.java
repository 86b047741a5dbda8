/*
 * Caps how many publish-on-success events may be held at once across all threads, using one
 * process-wide counter guarded by the singleton's monitor. addEvent first reserves a slot under
 * the lock. It then stores the event in the calling thread's InvokeState container, creating that
 * container on first use, and gives the slot back if storing fails. clearDocuments subtracts the
 * container's event count from the counter, empties the container and detaches it from the state.
 */
package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.util.Config;

import java.util.Vector;

public class PublishOnSuccessManager {
    public static final String WATT_KEY_MAX_PUBLISH_ON_SUCCESS = "watt.server.control.maxPublishOnSuccess";
    public static final int DEFAULT_MAX_PUBLISH_ON_SUCCESS = 10000;
    private static final PublishOnSuccessManager current = new PublishOnSuccessManager();
    private int _max;
    private int _active;

    private PublishOnSuccessManager() {
        init();
    }

    public static PublishOnSuccessManager getInstance() {
        return current;
    }

    private void init() {
        _active = 0;
        // The cap comes from the watt property and falls back to 10000 when it is not set.
        _max = Config.getIntProperty(DEFAULT_MAX_PUBLISH_ON_SUCCESS, "watt.server.control.maxPublishOnSuccess");
    }

    public void addEvent(nConsumeEvent event, String aliasName, String channelName) throws MessagingSubsystemException {
        synchronized (this) {
            // The slot is reserved before the container is touched, so concurrent callers cannot
            // push the count past _max; for example, with _max 10000 and _active already 10000,
            // the next call throws CPOS_EXCEEDED and nothing is stored.
            if (_active >= _max) {
                throw new MessagingSubsystemException(DispatchExceptionBundle.class, DispatchExceptionBundle.CPOS_EXCEEDED, "", "");
            }
            ++_active;
            System.out.println("*** adding event to pos container: active = " + _active + " ***");
        }
        try {
            InvokeState state = InvokeState.getCurrentState();
            PublishOnSuccessEventContainer posContainer = state.getPublishOnSuccessEventContainer();
            if (posContainer == null) {
                posContainer = new PublishOnSuccessEventContainer(aliasName, channelName);
                state.setPublishOnSuccessEventContainer(posContainer);
            }
            posContainer.addEvent(event, aliasName, channelName);
        }
        catch (MessagingSubsystemException mse) {
            // Give back the slot reserved above, so a failed add does not permanently use up
            // capacity.
            synchronized (this) {
                --_active;
            }
            throw mse;
        }
        catch (Throwable t) {
            // Any other failure also gives back its slot and is then wrapped, so callers only ever
            // see MessagingSubsystemException.
            synchronized (this) {
                --_active;
            }
            throw new MessagingSubsystemException(t);
        }
    }

    public void clearDocuments(InvokeState state) {
        if (state == null) {
            return;
        }
        PublishOnSuccessEventContainer posContainer = state.getPublishOnSuccessEventContainer();
        if (posContainer != null) {
            Vector<nConsumeEvent> vevents = posContainer.getEvents();
            if (vevents != null) {
                synchronized (this) {
                    // The count is clamped at zero, so releasing more events than were reserved
                    // cannot leave a negative count that would let later callers exceed the cap.
                    this._active -= vevents.size();
                    if (this._active < 0) {
                        this._active = 0;
                    }
                }
                vevents.clear();
            }
        }
        posContainer = null;
        // The container is detached even when it held no events, so the next addEvent on this
        // state builds a fresh one.
        state.setPublishOnSuccessEventContainer(posContainer);
    }
}
