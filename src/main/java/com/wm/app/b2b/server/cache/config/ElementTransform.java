/*
 * Rebuilds an Ehcache search Criteria tree from a nested IData query with the keys OPR, OP1 and
 * OP2. Each level is evaluated recursively. When OP2 is itself an IData, the two sub-results are
 * joined by ConditionOperatorLaoder; otherwise OP1 names an attribute and OP2 is its operand for
 * ComparisonOperatorLaoder.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

public class ElementTransform {

	/**
	 * Reconstruct query criteria.
	 */
	public static Criteria evaluate(IData query) {
		
		IDataCursor cursor = query.getCursor();

		Object opr = IDataUtil.get(cursor, "OPR");
		Criteria q;
		
		// A level without OPR yields null, which a parent condition then receives as its operand.
		if (null == opr)
			return null;
		Object op1 = IDataUtil.get(cursor, "OP1");
		Object op2 = IDataUtil.get(cursor, "OP2");

		Criteria firstQ = null;

		if (op1 instanceof IData) {
			firstQ = evaluate((IData) op1);
		}

		Criteria secondQ = null;

		if (op2 instanceof IData) {
			secondQ = evaluate((IData) op2);
			q = new ConditionOperatorLaoder().create(firstQ, secondQ, opr.toString());
		} else {
			
			// Example: OPR "gt", OP1 "age" and OP2 30 give the Criteria age > 30; OP1 must be
			// non-null here or toString throws.
			Attribute<String> attr1 = new Attribute<String>(op1.toString());
			q = new ComparisonOperatorLaoder().create(attr1, op2, opr.toString());
		}

		return q;
	}
}
