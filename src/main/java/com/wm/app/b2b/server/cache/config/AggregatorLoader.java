package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.aggregator.Aggregator;
import net.sf.ehcache.search.aggregator.Aggregators;

/**
 * The AggregatorLoader loads the specified attribute aggregator
 * 
 *
 */
public class AggregatorLoader {

	/**
	 * Loads the specified attribute aggregator object
	 * @param attrib the attribute 
	 * @param aggregator the aggregator
	 * 
	 * @return Aggregator object if valid otherwise null
	 */
	public static Aggregator load(Attribute attrib, String aggregator){
		// Names are matched ignoring case; "count" ignores the attribute, so attrib may be null
		// only for it.
		if ("count".equalsIgnoreCase(aggregator)){
			return Aggregators.count();
		}else if ("sum".equalsIgnoreCase(aggregator)){
			return Aggregators.sum(attrib);
		}else if ("average".equalsIgnoreCase(aggregator)){
			return Aggregators.average(attrib);
		}else if ("max".equalsIgnoreCase(aggregator)){
			return Aggregators.max(attrib);
		}else if ("min".equalsIgnoreCase(aggregator)){
			return Aggregators.min(attrib);
		}
		
		// Unknown or null names return null rather than throwing; callers must check.
		return null;
	}
}
