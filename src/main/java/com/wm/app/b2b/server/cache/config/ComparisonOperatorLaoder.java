/*
 * Turns an operator name, an attribute and an operand into an Ehcache search Criteria. It looks up
 * the enum constant that matches the name and delegates to that constant's create method. The name
 * is upper-cased before lookup, so "gt" and "GT" both select GT, and an unknown name makes valueOf
 * throw IllegalArgumentException. Each constant casts op2 to the shape it needs, so callers must
 * pass an Object[] for BETWEEN and IN, a String for ILIKE and a Criteria for AND, OR and NOT.
 */
package com.wm.app.b2b.server.cache.config;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;

class ComparisonOperatorLaoder implements ComparisonOperatorLoaderIntf {

	@Override
	public Criteria create(Attribute attr1, Object op2, String opr) {
		// Example: opr "ge" is upper-cased to GE, so the result is attr1.ge(op2).
		ConditionCreator c = ConditionCreator.valueOf(opr.toUpperCase());
		return c.create(attr1, op2);
	}


	public enum ConditionCreator implements ComparisonCreatorintf {

		AND {
			public Criteria create(Attribute attr1, Object op2) {
				return new And((Criteria)op2, (Criteria)op2);
			}
		},
		BETWEEN {
			public Criteria create(Attribute attr1, Object op2) {
				// Only the first two array elements are used as the lower and upper bounds; an
				// array shorter than two throws ArrayIndexOutOfBoundsException.
				return attr1.between(((Object[])op2)[0] ,((Object[])op2)[1]);
			}
		},
		EQ {
			public Criteria create(Attribute attr1, Object op2) {
				// Builds EqualTo directly from the attribute's name rather than through a method
				// on attr1.
				return new EqualTo(attr1.getAttributeName(), op2);
			}
		},
		GT {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.gt(op2);
			}
		},
		GE {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.ge(op2);
			}
		}, IN {
			public Criteria create(Attribute attr1, Object op2) {

				@SuppressWarnings("rawtypes")
				List list = new ArrayList();

				// Copies the array into a List because Attribute.in takes a collection; an empty
				// array gives an empty list.
				for (int i = 0; i < ((Object[])op2).length; i++) {
					list.add(((Object[])op2)[i]);
				}
				return attr1.in(list);
			}
		},
		LT {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.lt(op2);
			}
		}, LE {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.le(op2);
			}
		}, ILIKE {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.ilike((String)op2);
			}
		}, NOT {
			public Criteria create(Attribute attr1, Object op2) {
				return new Not((Criteria)op2);
			}
		}, NE {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.ne(op2);
			}
		}, OR {
			public Criteria create(Attribute attr1, Object op2) {
				return new Or((Criteria)op2, (Criteria)op2);
			}
		}, ISNULL {
			public Criteria create(Attribute attr1, Object op2) {
				// ISNULL and NOTNULL ignore op2 entirely.
				return attr1.isNull();
			}
		}, NOTNULL {
			public Criteria create(Attribute attr1, Object op2) {
				return attr1.notNull();
			}
		};
	}
}
