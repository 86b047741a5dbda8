/*
 * Matches journal log events by name, case-insensitively, and a null name matches every journal
 * event. ISMonEvtMgr keeps matchers in a TreeSet, so compareTo rather than equals decides
 * duplicates: matchers with the same name count as one, whatever subscriber they hold.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.Server;

public class MatchEventByName extends MatchAllEvents {
	
	String gName;
	
	public MatchEventByName(ISEventSubscriber evtSub, String name) {
		super(evtSub);
		gName = name;
	}

	public boolean match(ISEvent event) {
		try {
			// Events that are not ISJournalLogEvent fail this cast, which is caught, so they never
			// match.
			ISJournalLogEvent jle = (ISJournalLogEvent)event;
			if ( gName == null )
				return true;
			return ( gName.equalsIgnoreCase(jle.getName()) ); 
		} catch(ClassCastException cce) {
			return false;
		}
	}
	
	public boolean equals(Object obj) {
		try {
			if ( !(obj instanceof MatchEventByName) )
				return false;
			MatchEventByName arg = (MatchEventByName)obj;
			if ( arg.gName == null && this.gName == null )
				return true;
			if ( this.gName == null && arg.gName != null )
				return false;
			return ( this.gName.equalsIgnoreCase(arg.gName) ); 
		} catch(ClassCastException cce) {
			return false;
		}
	}

	public int hashCode() {
		if ( gName == null )
			return 0;
		int h = 0;
		for ( int i = 0; i < gName.length(); i++ )
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(gName.charAt(i)));
		return h;
	}

	// Sorts before other matchers; a null name sorts after named ones
	public int compareTo(Object obj) {
		try {
			if ( !(obj instanceof MatchEventByName) )
				return -1;
			MatchEventByName arg = (MatchEventByName)obj;
			if ( this.gName == null && arg.gName == null )
				return 0;
			if ( this.gName == null && arg.gName != null )
				return 1;
			if ( arg.gName == null )
				return -1;
			return this.gName.compareTo(arg.gName);
		} catch(ClassCastException cce) {
			Server.logError(cce);
			return -1;
		}
	}
}
