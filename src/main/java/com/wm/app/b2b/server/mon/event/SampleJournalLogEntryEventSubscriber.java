package com.wm.app.b2b.server.mon.event;

import com.wm.app.log.JournalLogEntry;

/**
 * Sample Usage of Startup/Server Fault Event Subscriber Class. 
 * Prints event fields to System.out for all events received and accumulates the number of
 * events received.
 *
 */
public class SampleJournalLogEntryEventSubscriber implements ISEventSubscriber {
	
	int gHits = 0;
	
    /**
	 * Called whenever an IS event was generated and this
	 * subscriber's filter matches the event.
	 * 
	 * @param ise IS Event
	 */
	@Override
	public void processEvent(ISEvent ise) {
		// The count goes up before the cast, so events of the wrong type and events that throw are
		// still counted.
		gHits++;
		try {
			ISJournalLogEvent ijle = (ISJournalLogEvent) ise;
            // The entry is fetched before the branches, so a failure here skips every message,
            // even the lifecycle ones.
            JournalLogEntry jle = ijle.getJournalLogEntry();
            String serviceName;
			if ( ijle.isServerRestarting() ) {
				System.out.println("Server is restarting.");
				return;
			} else if ( ijle.isServerStarting() ) {
				System.out.println("Server is starting.");
				return;
			} else if ( ijle.hasServerStarted() ) {
				System.out.println("Server has started.");
				return;
			} else if ( ijle.hasServerStopped() ) {
				System.out.println("Server stopped.");
				return;
			} else if ( ijle.isServerStopping() ) {
				System.out.println("Server is stopping.");
				return;
			} else if ( ijle.isAuthenticationDenied() != null ) {
				System.out.println("Authentication Denied " + ijle.isAuthenticationDenied());
				return;
			} else if ( ijle.isAuthorizationDenied() != null ) {
				System.out.println("Authorization Denied " + ijle.isAuthorizationDenied());
				return;
			} else if ((serviceName = ijle.isServiceCreated()) != null ) {
				System.out.println("Service " + serviceName + " was created");
				return;
			} else if ((serviceName = ijle.isServiceRemoved()) != null ) {
				System.out.println("Service " + serviceName + " was removed");
				return;
			}
			
			
			else {
				// This fallback is reached only when no lifecycle, access or service check
				// matched; the message is read with all arguments null.
				System.out
						.println("Server Fault Event - Major code: "
								+ jle.getMajor() + ". Minor code: "
								+ jle.getMinor() + ". Level: "
								+ jle.getLevel() + ". Default: "
								+ jle.getDefaultText() + ". Msg: "
								+ jle.getMessage(null, null, null) );

			}
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getHits() {
        return gHits;
    }
    
}
