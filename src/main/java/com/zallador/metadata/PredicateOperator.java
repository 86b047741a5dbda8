package com.zallador.metadata;

/**
 * The operators supported by the <code>SearchPredicate</code> class 
 * for passing to CentraSite's bean search.
 *
 */
public enum PredicateOperator {
	EQ,
	NE,
	GT,
	GE,
	LT,
	LE,
	LIKE;
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Each constant maps to its own name, so the result matches name() and is never null for a
		// declared constant.
		String s = null;
		
		if (this == EQ) {
			s = "EQ";
		} else if (this == NE) {
			s = "NE";
		} else if (this == GT) {
			s = "GT";
		} else if (this == GE) {
			s = "GE";
		} else if (this == LT) {
			s = "LT";
		} else if (this == LE) {
			s = "LE";
		} else if (this == LIKE) {
			s = "LIKE";
		}
		
		return s;
	}
}
