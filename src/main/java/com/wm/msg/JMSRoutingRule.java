package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.io.Serializable;
import java.util.Locale;

/**
 * A routing rule of a JMS trigger: the service that receives the messages passing the rule's
 * filter. The rules are tried in order and the first one satisfied is used.
 */
public class JMSRoutingRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final NSName serviceName;
	private final Filter filter;

	public JMSRoutingRule(String name, NSName serviceName, Filter filter) {
		this.name = name;
		this.serviceName = serviceName;
		// A null filter becomes an empty one, so isSatisfied needs no null check and passes every
		// message.
		this.filter = (filter == null) ? new Filter(null) : filter;
	}

	public String getName() {
		return name;
	}

	public NSName getServiceName() {
		return serviceName;
	}

	/** The filter; never null (an empty one passes every message). */
	public Filter getFilter() {
		return filter;
	}

	/** True when the message data passes the filter. */
	public boolean isSatisfied(IMessage msg, Locale locale) {
		// Only the data is tested, not the message type. A null message never passes, and filter
		// text that does not parse throws IllegalArgumentException.
		return msg != null && filter.match(msg.getData(), locale);
	}
}
