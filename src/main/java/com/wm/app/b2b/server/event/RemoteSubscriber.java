package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;
import com.wm.util.synch.LatchedSemaphore;

import java.util.Hashtable;

/**
 * A publish/subscribe remote subscriber.
 *
 */
public class RemoteSubscriber extends EventSubscriber 
{
    // Private Static Variables
    final static boolean log = false;  // Just an on/off switch

    // Private Instance Variables
    private String gComment;            // Comment about subscribtion;
    /**
     * This field is shadowed by a local of the same name in processEvent and is not written by the
     * code shown.
     */
    private IData eventData;  // eventData to sent remotely;
    private ILink remoteLink;
    private WmMessage requestMsg;
    private int gID;
    private LatchedSemaphore latch = new LatchedSemaphore(false);
    
    // Static variables
    private static Hashtable sampleEvents;
   
   /**
     * 4-parameter constructor
     * 
     * @param comment comment about subscriber.
     * @param remoteLink link the events are sent over.
     * @param requestMsg request message the events answer.
     * @param enabled true executes processEvent(s) otherwise does nothing.
     */
    public RemoteSubscriber(String comment, ILink remoteLink,
                                    WmMessage requestMsg,
                                    boolean enabled) {
      super(enabled);
      gComment = comment;
      this.remoteLink = remoteLink;
      this.requestMsg = requestMsg;
      // A remote subscriber is tied to a live link, so it is marked as not persisted.
      super.setPersist(false);
    }
  /**
     * No parameter constructor. It does not enable processEvent(s).
     */
    public RemoteSubscriber() {
	// Fields stay null here; processing a non-null event would then throw on gComment or
	// remoteLink and lead to an unsubscribe.
	super(false);
    }

    /**
     * Blocks until an event has been sent. eventType is not used, and an interrupt returns as if
     * released.
     */
    public void waitForEvent(String eventType) {
	try {
	    latch.semWait();
	} catch(InterruptedException e) {
	    // Interrupted: just return as if de-blocked.
	}
    }
    
    public void unBlockFromWait() {
	latch.semPost();
    }

    /**
     * Process a possible event.
     * 
     * @param event The possible event to process.
     * @return true if an event was processed otherwise false.
     */
    public synchronized boolean processEvent(BaseEvent event)
    {
	if (event == null) return false;
	try {
	    // A copy of the event's map is sent, as events that cache their map share it with every
	    // subscriber.
	    IData eventData = IDataUtil.clone(event.getEventData());
	    IDataCursor ic = eventData.getCursor();
	    ic.insertAfter("EVENT_NAME", gComment);
	    remoteLink.send(requestMsg.getUUID(),requestMsg.getCommand(),null, eventData);
	    // Waiters are released only after a send that succeeded.
	    unBlockFromWait();
	    return true;
	} catch(Exception e) {
	    // Can get the broken pipe error, if link is broken.
	    EventManager.unsubscribe(event.getClassName(), getID());
	} 
        // A failed send removes this subscriber by its ID, so later events are not sent over the
        // broken link.
        return false;
    }

    /**
     * Handler for event notification.
     *
     */
    public boolean processEvent(Event event)
    {
	// Plain Events that are not BaseEvents are ignored and yield false.
	if (! (event instanceof BaseEvent)) return false;
	else return processEvent((BaseEvent) event);
    }
}
