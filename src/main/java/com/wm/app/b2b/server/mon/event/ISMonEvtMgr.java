package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.ISMException;
import com.wm.app.b2b.server.mon.ISMInvParamException;
import com.wm.app.b2b.server.mon.filter.ServiceExceptionFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ISMonEvtMgr {
	static boolean _dbg = false;
	
	/**
	 * The server event type names are read once from throwaway event instances, so each class name
	 * is computed only at class load.
	 */
	static final String AlarmEventType = new AlarmEvent().getClassName();
	static final String ShutdownEventType = new ShutDownEvent(1).getClassName();
	static final String SvcExcEventType = new ExceptionEvent().getClassName();
	static final String SvcErrorEventType = new ErrorEvent().getClassName();
	static final String JournalEventType = new JournalEvent().getClassName();

	// The event types subscribers can register for
	public static final int IS_SHUTDOWN_EVENT = 0;
	public static final int IS_ACCESS_DENIED_EVENT = 1;
	public static final int IS_SERVICE_EXCEPTION_EVENT = 2;
	public static final int IS_ALARM_EVENT = 3;
	public static final int IS_SERVICE_ERROR_EVENT = 4;
	public static final int IS_SERVER_ERROR_EVENT = 5;
	public static final int IS_WSDL_EVENT = 6;
	public static final int IS_PORT_EVENT = 7;
	public static final int IS_PACKAGE_EVENT = 8; // package
	public static final int IS_SERVER_EVENT = 9; // server
	public static final int IS_CLUSTER_EVENT = 10; // cluster

	static final int IS_EVENT_LOWER_BOUND = 0; 
	/**
	 * Both bounds are inclusive; subscribe and unsubscribe reject any type outside 0..10.
	 */
	static final int IS_EVENT_UPPER_BOUND = 10; // Inclusive

	HashMap gMap;
	ServerErrorLogHandler _selh;
	ServiceExceptionFilter gSEF;
	IServInit gServInitCallback;
	static ISMonEvtMgr gInstance = null;

	/**
	 * Lazily builds the single manager; synchronized so two first callers cannot each create one.
	 */
	public static synchronized ISMonEvtMgr create() {
		if (gInstance == null)
			gInstance = new ISMonEvtMgr();
		return gInstance;
	}

	/**
	 * Returns null until create has run once.
	 */
	public static ISMonEvtMgr getInstance() {
		return gInstance;
	}

	ISMonEvtMgr() {
		gMap = new HashMap();
		gSEF = ServiceExceptionFilter.create();
		_selh = new ServerErrorLogHandler(JournalLog.getManager());
	}

	// To be called when system is shutting down.
	public void shutdown() {
		_selh.destroy();
	}

	protected void finalize() {
		_selh.destroy();
	}

	/**
	 * Sets the filter level in the handler and saves it; the previous level
	 * is restored if saving fails.
	 * @param level
	 *            the level upto which logging has to take place
	 */
	public void setJournalLogFilterLevel(int level) throws ISMException {
		/* If valid arg */
		if (level < 10) {
			// Kept so a failed save leaves the handler at the level it had before the call.
			int previousLevel = _selh.getFilterLevel();

			_selh.setFilterLevel(level);
			try {
				_selh.saveFilterLevel();
			} catch (Exception e) {
				_selh.setFilterLevel(previousLevel);
				throw new ISMException(e.getMessage());
			}
		}
	}

	/**
	 * This returns a boolean value true if it stores the subcription
	 * successfully false otherwise.True means there is no similar subscription
	 * is present.
	 */
	synchronized boolean storeSubscription(int evtType, IMatchEventSubscriber ies) {
		// Subscriber sets are keyed by the event type as a decimal string, e.g. 3 becomes "3".
		String key = Integer.toString(evtType);
		// Check for a map with the the evtType specified
		Set subscribers = (Set) gMap.get(key);
		// If there is none specified
		if (subscribers == null) {
			// A TreeSet orders subscribers through compareTo, so every subscriber must be a
			// mutually comparable matcher.
			subscribers = new TreeSet();
			gMap.put(key, subscribers);
		}

		// A subscriber that compares equal to one already stored is not added twice and the call
		// reports false.
		if (subscribers.contains(ies))
			return false;

		subscribers.add(ies);
		return true;
	}

	/**
	 * Removes all subscribers of the given event type.
	 */
	synchronized boolean removeSubscription(int evtType) {
		String key = Integer.toString(evtType);
		Set subscribers = (Set) gMap.get(key);
		if (subscribers == null) {
			return false;
		}
		gMap.remove(key);
		return true;
	}

	/*
	 * Removes one subscriber of the given event type; the event type is
	 * dropped once it has no subscribers left.
	 */
	synchronized boolean removeSubscription(int evtType, IMatchEventSubscriber ies) {
		String key = Integer.toString(evtType);
		Set subscribers = (Set) gMap.get(key);
		// If no subscribers
		if (subscribers == null) {
			return false;
		}
		boolean status = false;
		status = subscribers.remove(ies);
		// An empty set is removed so hasSubscribers(int), which only checks for the key, turns
		// false.
		if (subscribers.size() == 0)
			gMap.remove(key);

		return status;
	}
	/**
	 * True whenever the type has a key, even with no subscriber matching a given event.
	 */
	boolean hasSubscribers(int evtType) {
		String key = Integer.toString(evtType);

		return gMap.containsKey(key);
	}

	boolean hasSubscribers(int evtType, ISEvent evt) {
		String key = Integer.toString(evtType);

		Set s = (Set)gMap.get(key);
		if ( s == null )
			return false;
		
		Iterator it = s.iterator();
		while ( it.hasNext() ) {
			IMatchEventSubscriber ies = (IMatchEventSubscriber)it.next();
			if (ies != null && ies.match(evt)) 
				return true;
		}
		return false;
	}
	
	/*
	 * Hands the event to the first subscriber of the event type that
	 * matches it.
	 */
	void dispatch(int evtType, ISEvent evt) {
		String key = Integer.toString(evtType);
		Set subscribers = (Set) gMap.get(key);
		// If there are no subscribers
		if (subscribers == null)
			return;
		Iterator it = subscribers.iterator();
		while (it.hasNext()) {
			// Subscriber is here should match with event is published
			IMatchEventSubscriber ies = (IMatchEventSubscriber)it.next();
			// Only the first matching subscriber in set order gets the event; later matches are
			// skipped.
			if (ies != null && ies.match(evt)) {
				ies.processEvent(evt);
				break;
			}
		}
	}

	public void subscribe(int eventType, IMatchEventSubscriber ise) throws ISMInvParamException {
		// Checks the type
		if (eventType < IS_EVENT_LOWER_BOUND || eventType > IS_EVENT_UPPER_BOUND)
			throw new ISMInvParamException(new Integer(eventType));
		// Based on the event type (ISMonitor) event figure out the real server
		// event...
		String serverEvent = null;
		// The access-denied and alarm types share the alarm server event; the WSDL and server
		// types have no server event.
		switch (eventType) {
		case IS_SHUTDOWN_EVENT: // shutdown event
			serverEvent = ShutdownEventType;
			break;
		case IS_ACCESS_DENIED_EVENT:
			serverEvent = AlarmEventType;
			break;
		case IS_SERVICE_EXCEPTION_EVENT:
			serverEvent = SvcExcEventType;
			break;
		case IS_ALARM_EVENT:
			serverEvent = AlarmEventType;
			break;
		case IS_SERVICE_ERROR_EVENT:
			serverEvent = SvcErrorEventType;
			break;
		case IS_SERVER_ERROR_EVENT:
			serverEvent = JournalEventType;
			break;
		case IS_WSDL_EVENT:
			serverEvent = null;
			break;
		case IS_PORT_EVENT:
		case IS_PACKAGE_EVENT:
		case IS_CLUSTER_EVENT:
			serverEvent = JournalEventType;
			break;
		case IS_SERVER_EVENT:
			serverEvent = null;
			break;
		default:
		}
		// The subscription is stored even when the type has no server event behind it.
		storeSubscription(eventType, ise);
		if (serverEvent != null) {
			ServerEventSubscriber ses = ServerEventSubscriber.getInstance();
			ses.enable(true);
			// The shared server subscriber is told which type it is registered for, so the last
			// subscribe call sets that type.
			ses.setPersist(false);
			ses.setRegisteredEvent(eventType);
			EventManager.subscribe(serverEvent, ses);
		}
	}

	/*
	 * Removes the given subscriber (or all subscribers when it is null) and
	 * unsubscribes from the server event once none are left.
	 */
	public void unsubscribe(int eventType, IMatchEventSubscriber ise) throws ISMInvParamException {
		// Just verify the type
		if (eventType < IS_EVENT_LOWER_BOUND || eventType > IS_EVENT_UPPER_BOUND)
			throw new ISMInvParamException(new Integer(eventType));
		// Find the server event behind the event type
		String serverEvent = null;
		// Here only shutdown, access-denied, service-exception and alarm types lead to a server
		// unsubscribe; the rest leave the server subscription in place.
		switch (eventType) {
		case IS_SHUTDOWN_EVENT:
			serverEvent = ShutdownEventType;
			break;
		case IS_ACCESS_DENIED_EVENT:
			serverEvent = AlarmEventType;
			break;
		case IS_SERVICE_EXCEPTION_EVENT:
			serverEvent = SvcExcEventType;
			break;
		case IS_ALARM_EVENT:
			serverEvent = AlarmEventType;
			break;
		case IS_SERVICE_ERROR_EVENT:
		case IS_SERVER_ERROR_EVENT:
		case IS_WSDL_EVENT:
		case IS_PORT_EVENT:
		case IS_PACKAGE_EVENT:
		case IS_SERVER_EVENT:
		case IS_CLUSTER_EVENT:
			serverEvent = null;
			break;
		default:
		}
		// If a particular subscriber is disconnected or subscription is
		// rescinded
		boolean removed = false;
		// A null subscriber drops every subscriber of the type at once.
		if (ise == null)
			removed = removeSubscription(eventType);
		else
			removed = removeSubscription(eventType, ise);
		if (serverEvent != null && removed) {
			// The number of subscribers is zero
			if (!hasSubscribers(eventType) && (!serverEvent.equals(AlarmEventType)
					|| (!hasSubscribers(IS_ACCESS_DENIED_EVENT) && !hasSubscribers(IS_ALARM_EVENT)))) {
				EventManager.unsubscribe(serverEvent, 0);
			}
		}
	}

	public int getNumSubscribers(int eventType) {
		String key = Integer.toString(eventType);

		Set subscribers = (Set) gMap.get(key);
		if (subscribers == null)
			return 0;

		return subscribers.size();
	}

	/**
	 * This method return a string array containing a list of the currently subscibed to events
	 * @return String[] the list of event names
	 */
	public String[] getEventsSubscribed()
	{
		//Get the list of keys
		Set keys = gMap.keySet();
		//Convert to array
		String names[] = (String[])keys.toArray(new String[0]);
		// Returns the type keys as strings, e.g. "3" for alarm subscriptions, not event names.
		return names;
	}
	
	/**
	 * This method allows the ServerInit client code to register a callback to be 
	 * called when ISMonitor is initialized.
	 * @param callback the callback to call
	 */
	public synchronized void setServInitCallback(IServInit callback)
	{
		gServInitCallback = callback;
	}

	/**
	 * This method allows the ServerInit client code to notify that ISMonitor is fully initialized. 
	 * It uses a callback impl. to do so.
	 */
	public synchronized void callServInitCallback()
	{
		// The callback fires at most once; it is cleared after the call, so later calls do nothing
		// until a new one is set.
		if (gServInitCallback != null) {
			gServInitCallback.ISisInitialized();
			gServInitCallback = null;
		}
	}
}
