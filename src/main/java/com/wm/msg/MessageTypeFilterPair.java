package com.wm.msg;

import java.io.Serializable;

/**
 * One subscription of a trigger condition: a message type (document type name) with the filter
 * its messages must pass, and the filter in the form the messaging provider (UM) applies on its
 * side.
 */
public class MessageTypeFilterPair implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String messageType;
	private final Filter filter;
	private String umFilter;

	public MessageTypeFilterPair(String messageType, Filter filter, String umFilter) {
		this.messageType = messageType;
		// A null filter becomes an empty one, which matches every message.
		this.filter = (filter == null) ? new Filter(null) : filter;
		this.umFilter = umFilter;
	}

	public String getMessageType() {
		return messageType;
	}

	/** The filter; never null (an empty one matches every message). */
	public Filter getFilter() {
		return filter;
	}

	/** The provider-side filter, or null. */
	public String getUMFilter() {
		return umFilter;
	}

	public void setUMFilter(String umFilter) {
		this.umFilter = umFilter;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MessageTypeFilterPair)) {
			return false;
		}
		MessageTypeFilterPair p = (MessageTypeFilterPair) o;
		// umFilter takes no part in equals or hashCode, so pairs that differ only there are equal.
		// Filters compare by expression and hints.
		return (messageType == null ? p.messageType == null : messageType.equals(p.messageType))
				&& filter.equals(p.filter);
	}

	public int hashCode() {
		return (messageType == null ? 0 : messageType.hashCode()) * 31 + filter.hashCode();
	}

	public String toString() {
		// Shows the whole source, hints included.
		return messageType + (filter.getSource() == null ? "" : " [" + filter.getSource() + "]");
	}
}
