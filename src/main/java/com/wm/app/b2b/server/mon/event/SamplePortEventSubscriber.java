package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.ISPort;

/**
 * Sample Usage of Server Port Event Subscriber Class. Prints event fields to
 * System.out for all events received and accumulates the number of events
 * received.
 * 
 */
public class SamplePortEventSubscriber implements ISEventSubscriber {

	int gHits = 0;

	String gId = null;

	/**
	 * The id is only used to say which subscriber instance got the event, which helps when several
	 * are registered.
	 */
	public SamplePortEventSubscriber(String id) {
		gId = id;
	}

	/**
	 * Called whenever an IS event was generated and this subscriber's filter
	 * matches the event.
	 * 
	 * @param ise
	 *            IS Event
	 */
	@Override
	public void processEvent(ISEvent ise) {
		System.out
				.println("SamplePortEventSubscriber: Received event for subscriber "
						+ gId);
		// The count goes up before the cast, so events that fail the cast are counted too.
		gHits++;
		try {
			ISPortEvent ipe = (ISPortEvent) ise;
			if (ipe.isStarting()) {
				System.out.println("Port " + ipe.getName() + " is starting");
			} else if (ipe.isStopping()) {
				System.out.println("Port " + ipe.getName() + " is stopping");
			} else if (ipe.isOperational()) {
				System.out
						.println("Port " + ipe.getName() + " is operational");
			} else if (ipe.isStopped()) {
				System.out.println("Port " + ipe.getName() + " has stopped");
			} else if (ipe.isFailed()) {
				System.out.println("Port " + ipe.getName() + " has failed");
			} else if (ipe.isSocketException()) {
				System.out.println("Port " + ipe.getName()
						+ " had a socket/io exception");
			} else if (ipe.isServiceAccessDenied()) {
				System.out.println("Port " + ipe.getName()
						+ " has deny acces to service ");
			} else if (ipe.isIPAccessDenied()) {
				System.out
						.println("Port " + ipe.getName() + " has deny access from host");
			} else if (ipe.isRemoved()) {
				System.out.println("Port " + ipe.getName() + " was removed");
			}

			// The port details are printed for every event that has a port, whichever status
			// branch matched above.
			ISPort isp = ipe.getPort();
			if (isp != null) {
				System.out.println("Port's number is "
						+ isp.getListenerPort());
				System.out.println("Protocol used by port is "
						+ isp.getProtocol());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getHits() {
		return gHits;
	}

}
