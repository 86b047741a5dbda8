/*
 * In-memory registry of subscriptions keyed by event name joined with subscription ID, held in one
 * eagerly created shared instance. Adding records an entry as running, stopping marks it stopped,
 * deleting removes it, and getSubscriptionsAsData reports every key with its state. Stop and
 * delete throw when the key is absent.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

public class DummyResource {

	private HashMap<String, Subscription> _subscriptions = new HashMap<String, Subscription>();

	private static DummyResource _instance = new DummyResource();

	private DummyResource() {
	}

	public static DummyResource getInstance() {
		return _instance;
	}

	public void addSubscription(String eventName, String subscriptionID) {
		// The two strings are joined with no separator, so "order" and "42" give key "order42";
		// re-adding an existing key replaces its entry with a fresh running one.
		String name = eventName+subscriptionID;
		_subscriptions.put(name, new Subscription(name));
	}

	public void stopSubscription(String eventName, String subscriptionID) throws Exception {
		String name = eventName+subscriptionID;
		Subscription s = _subscriptions.get(name);
		if (s == null)
			throw new Exception("Cound not stop. No subscription found for " + eventName + ", " + subscriptionID);
		s.setState("demo_stopped");
	}

	public void deleteSubscription(String eventName, String subscriptionID) throws Exception {
		String name = eventName+subscriptionID;
		Subscription s = _subscriptions.get(name);
		if (s == null)
			throw new Exception("Could not delete. No subscription found for " + eventName + ", " + subscriptionID);
		// Deletion works on running and stopped entries alike.
		_subscriptions.remove(name);
	}

	public IData getSubscriptionsAsData() {

		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		// Each entry becomes a nested IData holding only "state", stored under its key; output
		// order follows HashMap iteration and is unspecified.
		for (Map.Entry<String, Subscription> entry : _subscriptions.entrySet()) {
			IData item = IDataFactory.create();
			IDataCursor itemCr = item.getCursor();
			String key = entry.getKey();
			String state = entry.getValue().getState();
			IDataUtil.put(itemCr, "state", state);
			itemCr.destroy();
			IDataUtil.put(ic, key, item);
		}
		ic.destroy();
		return data;
	}

	class Subscription {

		String _name;
		String _state;

		Subscription(String name) {
			this._name = name;
			_state = "demo_running";
		}

		void setState(String state) {
			_state = state;
		}

		String getState() {
			return _state;
		}
	}

}
