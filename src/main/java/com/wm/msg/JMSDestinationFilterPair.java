package com.wm.msg;

import java.io.Serializable;

/**
 * A JMS destination that a JMS trigger consumes from: its name and type (0 queue, 1 topic), the
 * JMS message selector, and for a topic the durable subscriber name and whether messages
 * published on the same connection are left out (no local).
 */
public class JMSDestinationFilterPair implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_QUEUE = 0;
	public static final int TYPE_TOPIC = 1;

	private String destinationName;
	/**
	 * A new pair is a queue until setDestinationType says otherwise.
	 */
	private int destinationType = TYPE_QUEUE;
	private String messageSelector;
	private String durableSubscriberName;
	private boolean durableSubscriberNoLocal;

	public JMSDestinationFilterPair() {
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	/** TYPE_QUEUE (0) or TYPE_TOPIC (1). */
	public int getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(int destinationType) {
		// The value is not checked. toString shows every value but TYPE_TOPIC as a queue.
		this.destinationType = destinationType;
	}

	/**
	 * The JMS message selector, or null for none.
	 */
	public String getMesageSelector() {
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}

	public String getDurableSubscriberName() {
		return durableSubscriberName;
	}

	public void setDurableSubscriberName(String name) {
		this.durableSubscriberName = name;
	}

	public boolean getDurableSubscriberNoLocal() {
		return durableSubscriberNoLocal;
	}

	public void setDurableSubscriberNoLocal(boolean noLocal) {
		// Whether messages published on the same connection are left out.
		this.durableSubscriberNoLocal = noLocal;
	}

	public String toString() {
		// E.g. "orders (queue) [prio > 4]". The bracket part is left out when there is no
		// selector.
		return destinationName + (destinationType == TYPE_TOPIC ? " (topic)" : " (queue)")
				+ (messageSelector == null ? "" : " [" + messageSelector + "]");
	}
}
