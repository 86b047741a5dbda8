package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;

/**
 * A condition over several message types that are joined: with AND (1) the service runs once a
 * message of every type has arrived, with XOR (2) on the first of them only, with OR (3) on each
 * of them. Each arriving message is checked against the filter of its type.
 */
public class JoinCondition extends SimpleCondition {

	private static final long serialVersionUID = 1L;

	public static final int JOIN_AND = 1;
	public static final int JOIN_XOR = 2;
	public static final int JOIN_OR = 3;

	private final int joinType;

	public JoinCondition(String name, NSName serviceName, List<MessageTypeFilterPair> pairs, int joinType) {
		super(name, serviceName, pairs);
		// The join type is not checked here. ConditionFactory passes any value above 0.
		this.joinType = joinType;
	}

	public String getType() {
		return TYPE_JOIN;
	}

	/** JOIN_AND (1), JOIN_XOR (2) or JOIN_OR (3). */
	public int getJoinType() {
		return joinType;
	}

	/** The joined message types, in order. */
	public String[] getDocumentArray() {
		// Built from getMessageTypes, so a type listed twice appears once and null types are left
		// out.
		List<String> types = getMessageTypes();
		return types.toArray(new String[types.size()]);
	}
}
