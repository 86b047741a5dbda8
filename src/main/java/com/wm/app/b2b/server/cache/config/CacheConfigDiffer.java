package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * Class to determine the differences between two CacheConfiguration objects.
 * 
 */
public class CacheConfigDiffer {

	/**
	 * Collects entries across calls and is never cleared, so reusing one instance mixes results
	 * from earlier comparisons.
	 */
	IDataMap diffs = new IDataMap();


/**
 * Returns differences captured during previous calls to configsAreDifferent().
 * will return empty idata if there were no differences or if configsAreDifferent() hasn't yet been called.
 * 
 * @return the captured local and distributed values, keyed by setting name
 */
	public IData getDifferences() {
		return diffs.getIData();
	}

/**
 * Same as configsAreDifferent(localCcfg, distribCcfg, false) 
 * 
 * @param localCcfg the local cache configuration
 * @param distribCcfg the distributed cache configuration
 * @return true if the configurations are different
 */
	public boolean configsAreDifferent( CacheConfiguration localCcfg, CacheConfiguration distribCcfg) {
		return configsAreDifferent( localCcfg, distribCcfg, false);
	}


/**
 * Determine if two CacheConfiguration objects are different.
 * If the optional third argument is true, also captures the config values that are compared.  
 * see getDifferences( )
 * 
 * @param localCcfg the local cache configuration
 * @param distribCcfg the distributed cache configuration
 * @param gatherDifferences If true, capture list of settings that are different. Defaults to false.. 
 * @return true if the configurations are different
 */
	public boolean configsAreDifferent( CacheConfiguration localCcfg, CacheConfiguration distribCcfg, boolean gatherDifferences) {
		boolean diffFound = false;

		// convert both ehcache objects into equivalent IData objects 
		IDataMap distribMap = new IDataMap();
		IDataMap localMap = new IDataMap();
		EhcacheConfigUtil.getCacheConfigIData( distribCcfg, distribMap);
		EhcacheConfigUtil.getCacheConfigIData( localCcfg, localMap);
		IData distribData = distribMap.getIData();
		IData localData = localMap.getIData();

		// Fast path: whole-structure equality with nothing recorded.
		if (!gatherDifferences) {
			// nothing to capture, just compare
			return ! IDataUtil.equals( distribData, localData );
		}

		// When gathering, every local key is recorded, not just differing ones, as {local,
		// distributed} pairs; keys present only on the distributed side are never visited.
		if (! IDataUtil.equals( distribData, localData ) && gatherDifferences) { 
		  IDataCursor localCur = localData.getCursor();
		  while(localCur.hasMoreData()) {
		  	localCur.next();
		  	String key = localCur.getKey();
		  	Object localVal = localCur.getValue();
		  	Object distribVal = distribMap.get( key );


		  	// Terracotta settings are flattened into the same map, so a nested key with the same
		  	// name as a top-level key overwrites it.
		  	if( key.equals( "terracottaConfiguration" ) ) {
		  		// Casts assume the value is IData; a null distributed value gives an empty map
		  		// below, but a null local value would throw.
		  		if( diffTerracottaConfig( (IData)localVal, (IData)distribVal, diffs) ) {
		  			diffFound = true;
		  		}

		  	} else {
		  		if( different(localVal, distribVal) ) {
		  			diffFound = true;
		  		}
		  		diffs.put( key, new Object[] { localVal, distribVal } );
		  	}
		  }

		}
		// Can be false even when IDataUtil.equals reported a difference, since the timeout
		// behavior keys and distributed-only keys are ignored here.
		return diffFound;	

	}

	private boolean diffTerracottaConfig( IData localTCData, IData distribTCData, IDataMap diffs ) {
		boolean diffFound = false;
		IDataMap distribTCMap = new IDataMap(distribTCData);

		IDataCursor localCur = localTCData.getCursor();
		while(localCur.hasMoreData()) {
			localCur.next();
			String key = localCur.getKey();
			Object localVal = localCur.getValue();
			Object distribVal = distribTCMap.get( key );
		  	if( key.equals( "nonStopConfiguration" ) ) {
		  		// dig one more level deep
		  		if( diffNonstopConfig( (IData)localVal, (IData)distribVal, diffs) ) {
					diffFound = true;
				}

			} else {
				if( different(localVal, distribVal) ) {
					diffFound = true;
				}
				diffs.put( key, new Object[] { localVal, distribVal } );
			}

		}
		return diffFound;
	}
	
	private boolean diffNonstopConfig( IData localNSData, IData distribNSData, IDataMap diffs ) {
		boolean diffFound = false;
		IDataMap distribNSMap = new IDataMap(distribNSData);

		IDataCursor localCur = localNSData.getCursor();
		while(localCur.hasMoreData()) {
			localCur.next();
			String key = localCur.getKey();
			Object localVal = localCur.getValue();
			Object distribVal = distribNSMap.get( key );
			// timeout behavior settings are not compared
			if( ! (key.equals( "timeoutBehaviorProperties" ) || key.equals( "timeoutBehaviorPropertySeparator" ))) {
				if( different(localVal, distribVal) ) {
					diffFound = true;
				}
				diffs.put( key, new Object[] { localVal, distribVal } );
			}
	  	}
		return diffFound;
	}

	private boolean different( Object o1, Object o2) {
        // Null-safe equality: two nulls are equal, one null is different.
        if ((o1 == null && o2 != null) ||
            (o1 != null && o2 == null) ||
            (o1 != null && o2 != null && !o1.equals(o2))) {
        	 return true;
        }
        return false;
	}

}
