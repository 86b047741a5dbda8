package com.wm.app.b2b.server.mon.event;

/**
 * SampleAlarmEventSubscriber gets notified when an Alarm event occurs.
 * It extracts and prints the message dump and other info from the Alarm 
 * event.
 */
public class SampleAlarmEventSubscriber implements ISEventSubscriber {

	public void processEvent(ISEvent ise) {
		try {
			// Any event that is not an alarm event fails this cast and only prints a stack trace.
			ISAlarmEvent isae = (ISAlarmEvent)ise;
			System.out.println("Time of occurence of event: " 
								+ isae.getWhen());
			System.out.println("Event type: " + isae.getEventType());
			System.out.println("Exception message: " + isae.getMessage());
			System.out.println("URL/Service: " + isae.getFailedService());
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
}
