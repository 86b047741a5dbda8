package com.wm.msg;

/**
 * A directive carried in a filter's text, written {hint:Name=value}, that tells how messages are
 * delivered to the trigger rather than what their content must be; see Filter.processHint.
 */
public class Hint {

	/** The trigger takes the messages of the dead letter queue. */
	public static final Hint DeadLetterQueue_TRUE = new Hint("DeadLetterOnly", "true");

	/** The trigger also takes messages already delivered to a named destination. */
	public static final Hint IncludeDeliver_TRUE = new Hint("IncludeDeliver", "true");

	private final String name;
	private final String value;

	public Hint(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		// This is the form processHint looks for, e.g. "{hint:IncludeDeliver=true}". Matching
		// ignores case and blanks around the name and value.
		return "{hint:" + name + "=" + value + "}";
	}
}
