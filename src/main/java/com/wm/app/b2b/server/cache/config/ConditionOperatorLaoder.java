/*
 * Joins two search Criteria with a logical operator chosen by name: OR and AND combine op1 and
 * op2, while NOT ignores op1 and negates op2.
 */
package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;

class ConditionOperatorLaoder implements ConditionOperatorLaoderIntf {

	@Override
	public Criteria create(Criteria op1, Criteria op2, String opr) {
		// The name is not upper-cased here, so it must be exactly OR, AND or NOT; any other
		// spelling makes valueOf throw IllegalArgumentException.
		ConditionCreator c = ConditionCreator.valueOf(opr);
		return c.create(op1, op2);
	}

	public enum ConditionCreator implements ConditionCreatorintf {
		OR {
			public Criteria create(Criteria op1, Criteria op2) {
				return new Or(op1, op2);
			}
		},
		AND {
			public Criteria create(Criteria op1, Criteria op2) {
				return new And(op1, op2);
			}
		},
		NOT {
			public Criteria create(Criteria op1, Criteria op2) {
				return new Not(op2);
			}
		};
	}

}
