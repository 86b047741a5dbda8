package com.wm.app.b2b.server.cache.config;

import com.wm.dom.DOMUtil;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Migrates an Ehcache configuration DOM document to the 2.7 and 2.8 formats and writes it back
 * to its file if anything changed.
 * 
 * The primary changes migrated include:
 * - diskPersistent Cache attribute to Persistence entity(strategy attribute)
 * - overflowToDisk Cache attribute to Persistence entity(strategy attribute)
 * - Add TerraCotta consistency attribute as necessary
 * - Remove OffHeap attributes as necessary
 * - Remove statistics attribute
 * - Replace maxElementsOnDisk attribute
 */
public class CacheManagerMigrator {
	/** Journal message logged when a CacheManager configuration has been migrated */
	private static int MIGRATED_CM = 80;

	/**
	 * Checks for deprecated configuration elements and attributes and migrates configuration if necessary
	 * 
	 * All migrations are version-specific, but can be chained to handle migration of previous versions
	 * to current.
	 * 
	 * @param cacheManagerConfigFile Incoming CacheManager DOM file that will be migrated if necessary
	 * @return returns <b>true</b> if file successfully migrated to new format; <b>false</b> otherwise
	 * (this can mean the file was already the most recent version or if unable to migrate then
	 * an exception will be thrown)
	 * @throws CacheException
	 */
	public static boolean migrateCacheManager(File cacheManagerConfigFile) throws CacheException {
		// True if either migration step changed the document; it controls whether the file is
		// rewritten.
		boolean bAsIsOrMigrated = false;

		try {
      // Get the resident cacheManager DOM document(to be migrated if necessary)
      Document doc = DOMUtil.getDocumentFromFile(cacheManagerConfigFile);
      
			// The 2.7 step runs before the 2.8 step; both work on the same in-memory document.
			if (migrateToEhcache27x(doc)) bAsIsOrMigrated = true;
      if (migrateToEhcache28x(doc)) bAsIsOrMigrated = true;
      
      // If migration is necessary, save DOM to config file xml file
      if (bAsIsOrMigrated) {
        byte[] bytes = DOMUtil.docToBytes(doc);
        
        // Overwrites the source file in place; if writing fails partway the stream is not closed
        // and the file may be truncated.
        FileOutputStream fsStream = new FileOutputStream(cacheManagerConfigFile);
        fsStream.write(bytes);
        fsStream.flush();
        fsStream.close();
        
        JournalLogger.logInfo(MIGRATED_CM, 17, new Object[] {cacheManagerConfigFile.getName()});
      }
		} catch (Exception e) {
			// Keeps CacheException as is and wraps everything else, so callers see one exception
			// type.
			if (e instanceof CacheException) throw (CacheException)e;
			throw new CacheException(e);
		}
      
    return bAsIsOrMigrated;
	}
  
  /**
   * Migrates CacheManager prior to Ehcache 2.7 to newer documented format
   * 
   * @param doc Single cacheManager instance(DOM)
   * @throws Exception if any problems occur during migration
   */
  private static boolean migrateToEhcache27x(Document doc) throws Exception {
    // If already migrated, simply exit
    if (alreadyMigratedTo27x(doc)) return false;
    
    // Get the resident CacheManager element
    Element cmElem = doc.getDocumentElement();
    // Matches "cache" elements at any depth under the root, not only direct children.
    NodeList children = cmElem.getElementsByTagName("cache");
    // Off-heap cleanup runs before persistence elements are added; neither step depends on the
    // other's output.
    boolean bOffHeapModified = upgradeOffHeapSettings(doc);
    boolean bConsistencyModified = upgradeConsistency(children);
    boolean bPersistenceModified = upgradePersistence(children, doc);
    
    return (bOffHeapModified || bConsistencyModified || bPersistenceModified);
  }
  
  /**
   * Determines whether any cache of this cacheManager already has a persistence element.
   * @param doc Single cacheManager instance(DOM)
   * 
   * @return return <b>true</b> if migration to the current schema is confirmed; <b>false</b> otherwise
   */
  private static boolean alreadyMigratedTo27x(Document doc) {
    // A single cache with a persistence element marks the whole document as migrated, so a partly
    // migrated file is skipped.
    boolean bMigrated = false;
    // Get the resident CacheManager element
    Element cmElem = doc.getDocumentElement();
    NodeList children = cmElem.getElementsByTagName("cache");
    int caches = children.getLength();
    for (int i=0; i < caches; i++) {
      Element cacheElem = (Element)children.item(i);
      Element persistence = DOMUtil.getFirstElementByTagName(cacheElem, "persistence");
      
      if (persistence == null) continue;
      
      bMigrated = true;
      break;
    }
    
    return bMigrated;
  }
  
  /**
   * Removes OffHeap attributes from caches that have no overflowToOffHeap attribute.
   * 
   * @param doc Single cacheManager instance(DOM)
   * @return returns <b>true</b> if offHeap attrs were altered; otherwise <b>false</b>
   */
  private static boolean upgradeOffHeapSettings(Document doc) throws Exception {
    boolean bModified = false;
    // Get the resident CacheManager element
    Element cmElem = doc.getDocumentElement();
    NodeList children = cmElem.getElementsByTagName("cache");
    int caches = children.getLength();
    // Iterate through caches and remove any offHeap attrs if necessary
    for (int i=0; i < caches; i++) {
      Element cache = (Element)children.item(i);
      NamedNodeMap attrs = cache.getAttributes();
      
      // Caches that set overflowToOffHeap, to any value including "false", keep their off-heap
      // sizing.
      Node overflowToOH = attrs.getNamedItem("overflowToOffHeap");
      // If overflowToOffHeap is set, skip this cache
      if (overflowToOH != null) continue;
      
      Node offHeap = attrs.getNamedItem("maxMemoryOffHeap");
      
      if (offHeap != null) {
        cache.removeAttribute("maxMemoryOffHeap");
        bModified = true;
      }
      
      offHeap = attrs.getNamedItem("maxBytesLocalOffHeap");
      if (offHeap != null) {
        cache.removeAttribute("maxBytesLocalOffHeap");
        bModified = true;
      }
    }
    
    return bModified;
  }
  
  /**
   * Ensures each Terracotta cache instance contains an explicit consistency attribute. A 'strong'
   * attribute value will be set where none is present.
   * 
   * @param caches Document cache elements
   * @return returns <b>true</b> if missing explicit Terracotta consistency was set on each Terracotta cache that
   * did not already contain setting; <b>false</b> otherwise.
   */
  private static boolean upgradeConsistency(NodeList caches) {
    boolean bModified = false;
    int count = caches.getLength();
    // Iterate through caches and set any missing Terracotta config to have an explicit consistency attr
    for (int i=0; i < count; i++) {
      Element cache = (Element)caches.item(i);
      Element tC = DOMUtil.getFirstElementByTagName(cache, "terracotta");
      
      // Skip if not Terracotta cache or if already explicitly set to some value
      if (tC == null || tC.hasAttribute("consistency")) continue;
      
      // Only caches with a terracotta element and no consistency attribute get STRONG; an existing
      // value is never changed.
      tC.setAttribute("consistency", TerracottaConfiguration.Consistency.STRONG.toString());
      bModified = true;
    }
    
    return bModified;
  }
  
  /**
   * Removes deprecated diskPersist and overflowToDisk cache attributes and replaces with a
   * Persistence element containing the appropriate strategy attribute.
   * 
   * @param caches Document cache elements
   * @param doc Single cacheManager instance(DOM)
   * @return returns <b>true</b> if cache attributes were successfully migrated to Persistence element; 
   * otherwise <b>false</b>
   */
  private static boolean upgradePersistence(NodeList caches, Document doc) {
    boolean bModified = false;
    int count = caches.getLength();
    // Iterate through caches and add a persistence element to each
    for (int i=0; i < count; i++) {
      Element cache = (Element)caches.item(i);
      Attr diskPersist = cache.getAttributeNode("diskPersistent");
      Attr overflowToDisk = cache.getAttributeNode("overflowToDisk");
      
      // Clustered status wins over the disk attributes; next come diskPersistent="true", then
      // overflowToDisk="true", otherwise NONE. The values are compared exactly, so "TRUE" counts
      // as false.
      if (isCacheClustered(cache))
        // Cluster-based caches use distributed persistence
        setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.DISTRIBUTED.toString());
      else
      
      if (diskPersist != null && diskPersist.getValue().equals("true"))
        // Set persistent caches for retention upon restart
        setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.LOCALRESTARTABLE.toString());
      else
      if (overflowToDisk != null && overflowToDisk.getValue().equals("true"))
        // Enable swapping for overflow caches
        setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.LOCALTEMPSWAP.toString());
      // Default is no disk access
      else
        setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.NONE.toString());
      
      // Removing absent attributes does nothing, so every cache reports a change and gets a new
      // element.
      cache.removeAttribute("diskPersistent");
      cache.removeAttribute("overflowToDisk");
      bModified = true;
    }
    
    return bModified;
  }
  
  /**
   * Adds a persistence element with the specified strategy to the cache element.
   */
  private static void setPersistenceStrategy(Element cache, Document doc, String strategy) {
    Element persistence = doc.createElement("persistence");
    persistence.setAttribute("strategy", strategy);
    // Appends without checking for an existing persistence element; this is only reached when no
    // cache had one.
    cache.appendChild(persistence);
  }
  
  /**
   * Migrates CacheManager prior to Ehcache 2.8 to newer documented format
   * 
   * @param doc Single cacheManager instance(DOM)
   * @throws Exception if any problems occur during migration
   */
  private static boolean migrateToEhcache28x(Document doc) throws Exception {
    // If already migrated, simply exit
    if (alreadyMigratedTo28x(doc)) return false;
    
    boolean bStatsModified = false;
    boolean bMaxModified = false;
    
    // Get the resident CacheManager element
    Element cmElem = doc.getDocumentElement();
    NodeList children = cmElem.getElementsByTagName("cache");
    int count = children.getLength();
    // Iterate through caches and remove any statistics or maxElementsOnDisk if necessary
    for (int i=0; i < count; i++) {
      Element cache = (Element)children.item(i);
      NamedNodeMap attrs = cache.getAttributes();
      
      if (removeStatistics(cache, attrs)) bStatsModified = true;
      
      if (upgradeMaxElementsOnDisk(cache, attrs)) bMaxModified = true;
    }
    
    return (bStatsModified || bMaxModified);
  }
  
  /**
   * Determines whether this cacheManager has already been migrated or has been constructed under 2.8 schema.
   * @param doc Single cacheManager instance(DOM)
   * 
   * @return return <b>true</b> if no cache has a maxElementsOnDisk or statistics attribute; <b>false</b> otherwise
   * @throws Exception if any problems occur while determining migration status
   */
  private static boolean alreadyMigratedTo28x(Document doc) throws Exception {
    // Any cache with either attribute triggers the 2.8 step for all caches.
    boolean bMigrated = true;
    
    // Get the resident CacheManager element
    Element cmElem = doc.getDocumentElement();
    NodeList children = cmElem.getElementsByTagName("cache");
    int count = children.getLength();
    for (int i=0; i < count; i++) {
      Element cache = (Element)children.item(i);
      NamedNodeMap attrs = cache.getAttributes();
      
      Node maxElementsOnDisk = attrs.getNamedItem("maxElementsOnDisk");
      Node statistics = attrs.getNamedItem("statistics");
      if (maxElementsOnDisk != null || statistics != null) {
        bMigrated = false;
        break;
      }
    }
    
    return bMigrated;
  }
  
  /**
   * Removes the deprecated <i>statistics</i> attribute.
   * 
   * @param cache	the cache 
   * @param attrs the cache attributes
   * 
   * @return <b>true</b> if modified, <b>false</b> otherwise
   */
  private static boolean removeStatistics(Element cache, NamedNodeMap attrs) {
    boolean bModified = false;
    
    // Remove statistics enabled attribute
    Node statistics = attrs.getNamedItem("statistics");
    if (statistics != null) {
      cache.removeAttribute("statistics");
      bModified = true;
    }
    
    return bModified;
  }
  
  /**
   * Removes the deprecated <i>maxElementsOnDisk</i> attribute and adds
   * <i>maxEntriesInCache(on server side)</i> for a clustered cache or
   * <i>maxEntriesLocalDisk</i> for a local cache.
   * 
   * @param cache	the cache 
   * @param attrs the cache attributes
   * 
   * @return <b>true</b> if modified, <b>false</b> otherwise
   */
  private static boolean upgradeMaxElementsOnDisk(Element cache, NamedNodeMap attrs) {
    boolean bModified = false;
    
    // Get maxElementsOnDisk attribute
    Node maxElementsOnDisk = attrs.getNamedItem("maxElementsOnDisk");
    
    if (maxElementsOnDisk != null) {
      String old = ((Attr)maxElementsOnDisk).getValue();
      // If cache is cluster-based, make sure it is unbounded and no longer has above deprecated property
      if (isCacheClustered(cache)){
        // Clustered caches drop the old limit and become unbounded with "0"; the old value is
        // discarded.
        cache.setAttribute("maxEntriesInCache", "0");
        cache.removeAttribute("maxElementsOnDisk");
        
        bModified = true;
      } else {
        // Local caches keep the same numeric limit under the new attribute name.
        cache.setAttribute("maxEntriesLocalDisk", old);
        cache.removeAttribute("maxElementsOnDisk");
      
        bModified = true;
      }
    }
    
    return bModified;
  }
  
  /**
   * Detects whether this is a cluster-based cache or not.
   * 
   * @param cache The cache Element
   * @return returns <b>true</b> if the cache has a terracotta element whose 'clustered' property
   * 	is absent or "true"; <b>false</b> otherwise
   */
  private static boolean isCacheClustered(Element cache) {
    Element terracotta = DOMUtil.getFirstElementByTagName(cache, "terracotta");
    
    // A terracotta element with no clustered attribute counts as clustered; only an exact "true"
    // value counts when the attribute is present.
    Attr isClustered = terracotta == null ? null : terracotta.getAttributeNode("clustered");
    
    boolean bClustered = 
      ((terracotta != null) && ((isClustered == null) || isClustered.getValue().equals("true"))) ? true :
      false;
    
    return bClustered;
  }
  
  /**
   * For debugging.
   * 
   * @param msg Debug statement
   */
  private static void debug(String msg) {
    System.out.println("** <" + Thread.currentThread().hashCode() + "> " + msg);
  }
}
