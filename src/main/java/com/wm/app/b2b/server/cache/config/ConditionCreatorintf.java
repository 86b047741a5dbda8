/*
 * Contract for combining two already built Criteria into one, implemented by the constants of
 * ConditionOperatorLaoder.ConditionCreator.
 */
package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.expression.Criteria;

interface ConditionCreatorintf {

	
	public Criteria create(Criteria op1, Criteria op2);
}
