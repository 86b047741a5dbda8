package com.webmethods.fabric.agent;

/**
 * Stand-in for the policy agent's message context: named values the agent and its helpers
 * share while a message is processed.
 */
public interface FabricMessageContext {

	void set(String name, Object value);

	/** The named value if it is of the given type, else null. */
	Object get(String name, Class<?> type);
}
