package com.wm.app.b2b.server.comm.util;

import com.wm.app.b2b.server.event.EventManager;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.util.event.EventSubscriber;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * EventAgentILinkListener disconnects a link when it goes down and
 * removes the event subscriptions registered over that link.
 *
 */
public class EventAgentILinkListener 
    implements ILinkListener
{
	/**
	 * Each list alternates subscriber, event type, so its size is always even.
	 */
	private static Hashtable subscribersByLink = new Hashtable(11);
	private SocketConnection conn;
	private ILink link;

	public EventAgentILinkListener(SocketConnection conn, ILink link) {
		this.conn = conn;
		this.link = link;
	}

	@Override
	public void linkDown() {
		
		// The connection is preferred; the raw link is disconnected only when no connection was
		// given.
		if (conn != null)
			conn.disconnect();
		else if (link != null)
			link.disconnect();

		// loop through all subscriber subscriptions from this registrant
		Vector subscribers = (Vector)subscribersByLink.get(link);
		if (subscribers != null) {
			Enumeration e = subscribers.elements();
			while (e.hasMoreElements()) {
				EventSubscriber subscr = (EventSubscriber)e.nextElement();
				// Reads the event type paired with the subscriber just read.
				String eventType = (String)e.nextElement();
				EventManager.unsubscribe(eventType, subscr.getID());
			}
		}
		// Removed even when no list exists, so a later registration on the same link starts empty.
		subscribersByLink.remove(link);
	}

	@Override
	public void linkError(CommException ce) {

	}

	public void linkReconnect() {

	}

	/**
	 * adds a subscriber and its event type onto the list kept for the link.
	 *
	 */
	public static void addSubscriber(EventSubscriber subscriber, String eventType, ILink link) {
		// Double-checked so that concurrent first registrations on a link share one Vector.
		if (!subscribersByLink.containsKey(link)) {
			synchronized (subscribersByLink) {
				if (!subscribersByLink.containsKey(link)) {
					subscribersByLink.put(link, new Vector());
				}
			}
		}

		Vector subscribers = (Vector)subscribersByLink.get(link);
		// The pair is added under one lock, so another thread cannot split a subscriber from its
		// event type.
		synchronized (subscribers) {
			subscribers.addElement(subscriber);
			subscribers.addElement(eventType);
		}
	}
}
