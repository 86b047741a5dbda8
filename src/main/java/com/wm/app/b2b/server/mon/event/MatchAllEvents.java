package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.Server;

/*
 * This will be used as a match through out the events subscribed to the server
 * For any module which wants to subscrbe. Thus simplify the code.
 * Additional or alternate methods of query can be added here as and when required.
 */
public class MatchAllEvents implements IMatchEventSubscriber, Comparable {
	boolean _dbg = false;
	ISEventSubscriber gEvtSub; 

	/**
	 * Identity of the wrapped subscriber decides equality, so wrapping one subscriber twice counts
	 * as a duplicate.
	 */
	public MatchAllEvents(ISEventSubscriber evtSub) {
		gEvtSub = evtSub;
	}
	public void processEvent(ISEvent ise) {
		gEvtSub.processEvent(ise);
	}	
	public boolean match(ISEvent event) {
		return true;
	}
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof MatchAllEvents))
				return false;
			return this.gEvtSub == ((MatchAllEvents)obj).gEvtSub;
		} catch(ClassCastException cce) {
			Server.logError(cce);
			return false;
		}
	}
	public int hashCode() {
		return gEvtSub.hashCode();
	}
	/**
	 * Unequal subscribers are ordered by hash code; two with equal hash codes each report -1 or 1
	 * inconsistently, which a TreeSet does not expect.
	 */
	public int compareTo(Object obj) {
		try {
			// Name matchers always sort ahead of match-all ones.
			if ( obj instanceof MatchEventByName )
				return 1;
			if ( !(obj instanceof MatchAllEvents) )
				return 1;
			if ( this.gEvtSub == ((MatchAllEvents)obj).gEvtSub)
				return 0;
			int a = this.hashCode();
			int b = ((MatchAllEvents)obj).hashCode();
			return a < b ? -1 : 1;
		} catch(ClassCastException cce) {
			Server.logError(cce);
			return -1;
		}
	}
}
