package com.zallador.is.enterprisegateway.framework;

/**
 * Comparisons a mobile application protection rule makes between the version a request names
 * and the version in the rule; the string form is what rules store.
 */
public enum Condition {
	EQUALS("equals"),
	LESS_THAN("lessThan"),
	GREATER_THAN("greaterThan"),
	NOT_EQUALS("notEquals");

	private final String condition;

	private Condition(String condition) {
		this.condition = condition;
	}

	public String getCondition() {
		return condition;
	}

	/** The condition with that string form; null when there is none. */
	public static Condition fromString(String s) {
		for (Condition c : values()) {
			// The match is exact and case-sensitive. A null or unknown string gives null, which
			// callers must check.
			if (c.condition.equals(s)) {
				return c;
			}
		}
		return null;
	}
}
