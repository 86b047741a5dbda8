/*
 * Contract for joining two Criteria by a logical operator name, implemented by
 * ConditionOperatorLaoder.
 */
package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.expression.Criteria;

interface ConditionOperatorLaoderIntf {

	
	public Criteria create(Criteria op1, Criteria op2, String opr);
}
