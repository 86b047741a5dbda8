package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A condition satisfied by one message of any of its message types that passes that type's
 * filter.
 */
public class SimpleCondition implements ICondition, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final NSName serviceName;
	private final List<MessageTypeFilterPair> pairs;

	public SimpleCondition(String name, NSName serviceName, List<MessageTypeFilterPair> pairs) {
		this.name = name;
		this.serviceName = serviceName;
		// The list is copied, so later changes to the caller's list have no effect. Null gives an
		// empty list, which no message satisfies.
		this.pairs = (pairs == null) ? new ArrayList<MessageTypeFilterPair>()
				: new ArrayList<MessageTypeFilterPair>(pairs);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return TYPE_SIMPLE;
	}

	public NSName getServiceName() {
		return serviceName;
	}

	public List<MessageTypeFilterPair> getMessageTypeFilterPairs() {
		// A read-only view, but the pairs themselves are shared; setUMFilter on one changes this
		// condition.
		return Collections.unmodifiableList(pairs);
	}

	public List<String> getMessageTypes() {
		// A new list on each call, in first-seen order, with duplicates and null types left out.
		List<String> types = new ArrayList<String>();
		for (MessageTypeFilterPair p : pairs) {
			if (p.getMessageType() != null && !types.contains(p.getMessageType())) {
				types.add(p.getMessageType());
			}
		}
		return types;
	}

	public List<String> getSubscriptionEntries() {
		return getMessageTypes();
	}

	public List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs() {
		return getMessageTypeFilterPairs();
	}

	public boolean isSatisfied(IMessage msg, Locale locale) {
		// A message without a type never satisfies a condition.
		if (msg == null || msg.getType() == null) {
			return false;
		}
		for (MessageTypeFilterPair p : pairs) {
			// Pairs are tried in order and the first that passes wins, so several pairs for one
			// type act as "any of these filters". A filter that fails to parse throws before later
			// pairs are tried.
			if (msg.getType().equals(p.getMessageType()) && p.getFilter().match(msg.getData(), locale)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSatisfied(IMessage msg) {
		// The null locale becomes the JVM default in Filter.match.
		return isSatisfied(msg, null);
	}

	public String toString() {
		return getType() + " condition " + name + " " + pairs + " -> " + serviceName;
	}
}
