/*
 * Contract for building a search Criteria from an attribute, an operand and an operator name,
 * implemented by ComparisonOperatorLaoder.
 */
package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

interface ComparisonOperatorLoaderIntf {

	public Criteria create(Attribute attr1, Object op2, String opr);

}
