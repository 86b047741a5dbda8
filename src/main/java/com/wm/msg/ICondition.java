package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Locale;

/**
 * A condition of a trigger: the messages it waits for (message types with their filters) and
 * the service it invokes when they arrive.
 */
public interface ICondition {

	/** Type of a condition on one message. */
	String TYPE_SIMPLE = "simple";
	/** Type of a condition that joins several messages. */
	String TYPE_JOIN = "join";

	/** The name of the condition, unique in its trigger. */
	String getName();

	/** "simple" or "join". */
	String getType();

	/** The service invoked when the condition is satisfied. */
	NSName getServiceName();

	/** The message types of the condition, each once, in order. */
	List<String> getMessageTypes();

	/** The message types with their filters. */
	List<MessageTypeFilterPair> getMessageTypeFilterPairs();

	/** The message types the trigger subscribes to for this condition. */
	List<String> getSubscriptionEntries();

	/** The subscriptions with their filters. */
	List<MessageTypeFilterPair> getSubscriptionEntryFilterPairs();

	/** True when the message is of one of the condition's types and passes that type's filter. */
	boolean isSatisfied(IMessage msg, Locale locale);

	/** isSatisfied with the default locale for text comparisons. */
	boolean isSatisfied(IMessage msg);
}
