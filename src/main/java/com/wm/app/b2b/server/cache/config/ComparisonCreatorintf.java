package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

/**
 * Interface for configuring the criteria evaluation conditions.
 */

interface ComparisonCreatorintf {
    /**
     * Builds one search criterion that compares the attribute to the given value.
     */
    public Criteria create(Attribute field, Object value);
}
