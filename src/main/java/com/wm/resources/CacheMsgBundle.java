/*
 * Supplies cache-related message texts to java.util.ResourceBundle lookups, keyed by strings of
 * the form prefix.number. Entries under prefix 16 build their keys from the FAC constant when the
 * class initializes. The 17-prefixed block spells its keys out literally. Values are stored
 * unformatted, with {n} placeholders in java.text.MessageFormat syntax left for whoever formats
 * the text they look up. The table reaches the ListResourceBundle machinery only through
 * getContents, which the base class calls on the first lookup to fill its key map.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message bundle for the caching code
 *
 */
public class CacheMsgBundle extends ListResourceBundle {

    /**
     * Facility prefix for the first block of keys. Because this int is concatenated with a String,
     * FAC + ".1" yields the key "16.1". Changing this value therefore renumbers every key in that
     * block at once, while the literal "17.x" keys are unaffected.
     */
    public static final int FAC = 16;
    /**
     * Public so code can rebuild the "Cannot cache ... service" key as FAC + "." +
     * SERVICE_CACHE_NOT_AVAILABLE, which evaluates to "16.6". The table row uses the same
     * expression, so the key and the row stay in step if either constant changes.
     */
    public static final int SERVICE_CACHE_NOT_AVAILABLE = 6; 
    
    /**
     * Each row is a {key, value} pair. ListResourceBundle needs the key to be a String and neither
     * element to be null, or loading the bundle throws. Placeholder order in the text need not
     * match argument order: for "17.9" the arguments are manager then cache, so formatting with
     * ("mgrA", "cacheB") gives "All elements have been removed from cache cacheB of cache manager
     * mgrA." The .9998 and .9999 rows under each prefix are generic entries taking one argument. A
     * repeated key would overwrite the earlier row in the base class's map.
     */
    static final Object [][] contents = {
        { FAC + ".1", "Unable to create cache directory. {0}" },
        { FAC + ".2", "Writing to new cache file {0}" },
        { FAC + ".3", "Initializing service cache store" },
        { FAC + ".4", "Upgrading service cache store to a newer version" },
        { FAC + ".5", "Cache cleared for service {0}" },
        { FAC + "." + SERVICE_CACHE_NOT_AVAILABLE, "Cannot cache {0} service. The cache manager {1} is not initialized." },
        
        // FAC exception and debug strings
        { FAC + ".9998", "Exception --> {0}" },
        { FAC + ".9999", "{0}" },

        /* PSC strings */
        { "17.1", "An error was encountered parsing {0}: {1}. See the Integration Server error log for the full stack trace." },
        { "17.2", "Cache manager {0} created." },  /* The cache manager that was added */
        { "17.3", "{0} is required." }, /* E.g., "Cache Manager Name is required." */
        { "17.4", "There is no cache manager named {0}." }, /* Name of the manager */
        { "17.5", "There is no cache named {0} in the {1} cache manager." }, /* The cache we couldn't find, and the cache manager that it was supposed to be in */
        { "17.6", "Cache {0} created." }, /* Name of new cache */
        { "17.7", "Cache manager names starting with \"ZallaDor\" are reserved." },
        { "17.8", "Successfully deleted cache manager {0}." },
        { "17.9", "All elements have been removed from cache {1} of cache manager {0}." }, // arg0: cache manager id; arg1: cache id
        { "17.10", "Disabled cache {1} of cache manager {0}." }, // arg0: cache manager id; arg1: cache id
        { "17.11", "Enabled cache {1} of cache manager {0}." }, // arg0: cache manager id; arg1: cache id
        { "17.12", "Cache manager {0} is not started." }, // arg0: cache manager id
        { "17.13", "Cache {1} for cache manager {0} not enabled." }, // arg0: cache manager id; arg1: cache id
        { "17.14", "Cache manager {0} already exists." },
        { "17.15", "The {0} cache manager attempted to connect to a Terracotta Server Array, but the Integration Server license does not allow it. This cache manager will not be usable." },  // arg0: cache manager id
        { "17.16", "If rejoin is enabled, a Terracotta Server Array URL must be supplied." },
        { "17.17", "Cannot use the administrative services to change a system cache manager: {0}." }, // cache manager name
        { "17.18", "The {0} cache already exists." },  // cache name
        { "17.19", "Cannot delete a system cache manager: {0}." }, // cache manager name
        { "17.20", "Cache manager name cannot contain any of these characters: ? [ ] / \\ = + < > : ; \" , * | ^ @" },
        { "17.21", "Cache manager name cannot start with a '.' or end with a space." },
        { "17.22", "Cache manager name cannot be an operating system device name." },
        { "17.23", "An error was encountered updating {0}: {1}. See the Integration Server error log for the full stack trace." },
        { "17.24", "When a cache is distributed, Overflow to Disk, Overflow to Off-heap and Persist to Disk cannot be selected." },
        { "17.25", "Unsupported operation on cache {1} of system cache manager: {0}." }, // arg0: cache manager id; arg1: cache id
        { "17.26", "Cache manager name is null in {0}. The cache manager will not be used" },
        { "17.27", "A cache manager named \"{0}\" has already been loaded from {1}.  The name cannot also be used in {2}. The cache manager in {2} will be ignored." },
        { "17.28", "Cache manager {0} successfully shutdown." },
        { "17.29", "Cache manager {0} successfully started." },
        { "17.30", "Cache manager {0} successfully reloaded." },
        { "17.31", "Cache manager {0} is already running." },
        { "17.32", "Cache manager {0} is not running." },
        { "17.33", "Cannot enable a system cache." },
        { "17.34", "Cannot disable a system cache." },
        { "17.35", "Cannot clear the contents of a system cache." },
        { "17.36", "Cannot start a system cache manager." },
        { "17.37", "Cannot shutdown a system cache manager." },
        { "17.38", "Cannot reload a system cache manager." },
        { "17.39", "Attempted to create cache manager {0} that connects to a Terracotta Server Array, but the Integration Server license does not allow it. Cannot save cache manager configuration." },
        { "17.40", "Successfully evicted expired elements from the cache {0} contained in cache manager {1}." },
        { "17.41", "Cleared all caches starting with name {0} contained within the cache manager {1}." },
        { "17.42", "Cleared all caches contained within the cache manager {0}." },
        { "17.43", "Error occurred while clearing caches starting with name {0} contained within the cache manager {1}. Details:{2}" },
        { "17.44", "Error occurred while clearing caches contained within the cache manager {0}. Details:{1}" },
        { "17.45", "Added cache {0}." },
        { "17.46", "Updated cache {0}." },
        { "17.47", "Deleted cache {0}." },
        { "17.48", "{0} is not a distributed cache. Integration Server cannot synchronize with the Terracotta Server Array." },
        { "17.49", "The {0} cache manager is not running. Start the cache manager to synchronize the cache with the Terracotta Server Array." },
        { "17.50", "The configuration for the {0} cache has been synchronized with the Terracotta Server Array." },
        { "17.51", "Integration Server cannot evict expired elements for caches contained in a system cache manager." },
        { "17.52", "Integration Server cannot reload the {0} cache manager because it is not running." },
        { "17.53", "The {0} cache in {1} has a different local configuration than the configuration on the Terracotta Server Array. Integration Server is using the configuration from the Terracotta Server Array." }, // arg0: cache id; arg1: cache manager id
        { "17.54", "Use Integration Server Administrator to synchronize mismatched cache configurations with the Terracotta Server Array." },
        { "17.55", "Integration Server has registered a cache manager, but the configuration file is not in the config/Caching directory. Integration Server cannot manage this configuration." },
        { "17.56", "The {0} cache manager is shut down but there is no configuration file associated with it.  Integration Server cannot restart this cache manager." },  // cache manager name
        { "17.57", "The {0} cache manager is shut down but its corresponding configuration file ({1}) no longer exists.  Integration Server cannot restart this cache manager." },  // cache manager name, file name
        { "17.58", "Integration Server cannot remove the Terracotta Server Array URLs for this cache manager because one or more of its caches are distributed.  Clear the Distributed option on all the caches." },
        { "17.59", "Integration Server cannot modify the Terracotta Server Array URLs for a cache manager while it is running.  Shut down the cache manager, then change the Terracotta Server Array URLs." },
        { "17.60", "Updated cache manager {0}." },
        { "17.61", "Added cache manager {0}." },
        { "17.62", "Integration Server encountered an error while parsing {0}: {1}." }, // file name, error
        { "17.63", "The current Terracotta license is not valid for the BigMemory settings configured for the {0} cache manager. To use the cache manager, either remove the BigMemory settings from the configuration file or obtain a valid Terracotta license for BigMemory." },
        { "17.64", "Deployment of cache manager {0} failed because of invalid license. Check the Integration Server log for details." },
        { "17.65", "Reading cache manager configuration from file {0}." }, // arg0: cache manager file name
        { "17.66", "{0} is a system cache manager." },  // arg0: cache manager name
        { "17.67", "Read cache manager {0} from file {1}." },  // arg0: cache manager name; arg1: file name
        { "17.68", "Integration Server is running in safe mode. Cache manager {0} not initialized." },  // arg0: cache manager name
        { "17.69", "Initializing cache manager {0}." },  // arg0: cache manager name
        { "17.70", "Cache manager {0} initialized." },  // arg0: cache manager name
        { "17.71", "Configuration file {1} for cache manager {0} already exists." },  // arg0: cache manager name; arg1: configuration file
        { "17.72", "Shutting down cache manager {0}." },  // arg0: cache manager name
        { "17.73", "Cache manager {0} is shut down." },  // arg0: cache manager name
        { "17.74", "Shutting down cache managers." },     
        { "17.75", "Finished shutting down cache managers." },
        { "17.76", "The value specified in the \"Maximum Elements in Memory\" field must be an integer no larger than 2147483647." },
        { "17.77", "Field cannot be changed while the cache manager is running: {0}" }, // arg0: field name
        { "17.78", "The {0} cache manager attempted to connect to a Terracotta Server Array, but the Integration Server does not support distributed caching for this cache manager" },  // arg0: cache manager id
        { "17.79", "You cannot turn off Persist to Disk while Integration Server is running. You must first shut down Integration Server and delete the cache manager files found in the IntegrationServer/cacheStore directory." },
        { "17.80", "Migrated the {0} cache manager configuration to the Ehcache 2.8.x format." },

        // PSC exception and debug strings
        { "17.9998", "Exception --> {0}" },
        { "17.9999", "{0}" }
    };

    /**
     * ListResourceBundle calls this the first time any key is looked up on this bundle instance
     * and copies the pairs into its own map, so later lookups don't call it again. For example,
     * getString("16.6") returns "Cannot cache {0} service. The cache manager {1} is not
     * initialized." with the placeholders still in place. A key missing here and in every parent
     * bundle makes getString throw MissingResourceException.
     */
    @Override
    protected Object [][] getContents() {
        // Returns the static array itself, so every call sees the same rows; lookups read the map
        // built from it, not the array.
        return contents;
    }
}
