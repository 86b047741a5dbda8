package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TriggerUtil {

    /**
     * Holds any non-null value on a thread that is performing a package reload or reinstall.
     */
    private static ThreadLocal removeSubSignal = new ThreadLocal();
    
	/**
	 * Get a set that contains docType and filter that this trigger is interested
	 * @param trigger The trigger.
	 * @return subscription parameters.
	 */
	public static Set getInterestedMessageTypeFilterPairs(Trigger trigger) {
		Set msgTypes = new HashSet();
		ICondition[] conditions = trigger.getConditions();
		// A null conditions array yields an empty set; duplicate pairs across conditions are
		// merged by the set.
		for (int i = 0; conditions != null && i < conditions.length; i++){
			List l = conditions[i].getMessageTypeFilterPairs();
			msgTypes.addAll(l);
		}
		return msgTypes;
	}

	/**
	 * Get the Filter off the docType that this trigger is interested
	 * @param trigger The trigger.
	 * @param docType The docType which this trigger is subscribing.
	 * @return Filter
	 */
	public static Filter getFilter(Trigger trigger, String docType) {
		ICondition[] conditions = trigger.getConditions();
		for (int i = 0; conditions != null && i < conditions.length; i++) {
			List l = conditions[i].getMessageTypeFilterPairs();
			Iterator iter = l.iterator();
			while (iter.hasNext()) {
				MessageTypeFilterPair pair = (MessageTypeFilterPair) iter.next();
				// The first condition that lists the document type wins; null means the trigger
				// does not subscribe to it.
				if (pair.getMessageType().equals(docType)) {
					return pair.getFilter();
				}
			}
		}

		return null;
	}

	/**
	 * Makes the decision about the removal of Trigger subscriptions. 
	 * 
	 * @return true if IS removes Trigger subscription on reload or reinstall; false otherwise
	 */
	public static boolean canRemoveTriggerSubscription() {
	    // Subscriptions are kept only when the property is "false" and the current thread is
	    // marked as doing a reload or reinstall; a null property value would throw at trim().
	    if ("false".equalsIgnoreCase(Config.getProperty("true", "watt.server.trigger.removeSubscriptionOnReloadOrReinstall").trim())) {
	        // if removeSubSignal object in ThreadLocal storage was not set
	        // then remove trigger subscription.
	        // set the removeSubSignal true means there is a package reload or reinstall operation
	        return (removeSubSignal.get() == null);
	    }
	    
	   // by default Trigger subscriptions are always removed.
	   return true;
	}
	
    /**
     * Set removeSubSignal with anything other
     * than null.
     */
    public static void setRemoveSubscriptionSignal() {
        // Any non-null value works; only null versus non-null is tested.
        removeSubSignal.set("true");
    }
    
    /**
     * Reset removeSubSignal to null.
     */
    public static void resetRemoveSubscriptionSignal() {
        // Should follow every set on the same thread, since pooled threads keep the value.
        removeSubSignal.set(null);
    }
    
    /**
     * Indicates if the trigger session should be reused
     * 
     * @return true if session should be reused; false otherwise
     */
    public static boolean isReuseSession() {
    	return Config.getBooleanProperty(false, "watt.server.trigger.reuseSession");
    }
}
