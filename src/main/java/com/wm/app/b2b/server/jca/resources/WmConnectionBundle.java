/*
 * Message templates for the connection manager, served through the standard ListResourceBundle
 * lookup. Numeric ids are declared as public int constants and become String keys by prefixing
 * them with PREFIX, so a caller holding CONN_REQ_ERROR (106) looks up "126.106". Error ids run
 * from 100 to 120 and debug ids from 200 to 209, and each template marks its substitution slots as
 * {0}, {1} and so on, to be filled by whoever formats the message. Among the error ids,
 * TRAN_ENLIST_FAIL is stored under "SCC." + PREFIX + 109, so a lookup for it must add that extra
 * prefix.
 */
package com.wm.app.b2b.server.jca.resources;

import java.util.ListResourceBundle;

/**
 * Provides default messages for the Connection Manager
 */
public class WmConnectionBundle extends ListResourceBundle
{
  /**
   * The Prefix String Value used in front of all Strings
   * resolved from this bundle.
   */
  public static final String PREFIX = "126.";


  /**
   * Unlike the numeric ids, this key is stored without PREFIX and maps to the label "<Default>". A
   * lookup must therefore pass the constant itself, because "126." plus this key would match no
   * entry.
   */
  public static final String  DEFAULT_PARTITION_NAME = "defaultPartitionNameKey";

  /**
   * Contains all of the error ID's available via this connection package
   */
  public static final int
                             TRAN_CLEANUP_ERROR = 100, CONN_RELEASE_ERROR = 101,  POOL_CLOSE_ERROR = 102,
                             POOL_OPEN_ASSERT_ERROR = 103, POOL_RESET_ASSERT_ERROR = 104,
                             CONN_REQ_ASSERT_ERROR = 105, CONN_REQ_ERROR = 106,
                             NO_CONN_AVAILABLE = 107, TRAN_NOT_SUPPORTED = 108, TRAN_ENLIST_FAIL = 109, CONN_HANDLE_FAIL = 110,
                             DUPLICATE_CONNECTION = 111, DATA_ASSERT_ERROR = 112, NEG_POOL_SIZE_ERROR = 113,
                             NEG_TIMEOUT_ERROR = 114, MIN_POOL_SIZE_ERROR = 115, INVALID_FACTORY_ERROR = 116,
                             CONN_DESTROY_ERROR = 117, POOL_STATE_ERROR = 118, CONN_CREATE_ERROR = 119,
                            POOL_FlOODED_ALLOC_CONN_ERR = 120;


  /**
   * Contains all the debug keys exposed by the SCC code.
   */
  public static final int CONN_POOL_STARTED = 200, CONN_POOL_STOPPED = 201, CONN_POOL_RESET = 202,
                          REQUEST_BLOCKED = 203, CONN_BUSY = 204, CONN_FREE = 205,
                          CONN_CREATED = 206, CONN_DESTROYED = 207, CONN_POOL_RESET_IGNORE = 208,
                          CONN_INVALIDATED = 209;


  // Resources bundles...
  static final Object[][] contents = {
          { PREFIX + 9999  , "{0}"  },
    // Errors
    { PREFIX + TRAN_CLEANUP_ERROR, "An error occurred while attempting to clean up transaction resources on connection {0}" },
    { PREFIX + CONN_RELEASE_ERROR, "An error occurred while attempting to release connection {0}" },
    { PREFIX + POOL_CLOSE_ERROR, "An error occurred while attempting to close connection pool {0}" },
    { PREFIX + POOL_OPEN_ASSERT_ERROR, "Assertion error during creation of connection pool {0}" },
    { PREFIX + POOL_RESET_ASSERT_ERROR, "Assertion error during reset of connection pool {0}" },
    { PREFIX + CONN_REQ_ASSERT_ERROR, "Assertion error during connection request from pool {0}" },
    { PREFIX + CONN_REQ_ERROR, "An error occurred while attempting to retrieve a connection from {0}" },
    { PREFIX + NO_CONN_AVAILABLE, "A connection was not available for request in pool {0}" },
    { PREFIX + TRAN_NOT_SUPPORTED, "Both XAResource and LocalTransaction not supported by connection {0}" },
    { "SCC." + PREFIX + TRAN_ENLIST_FAIL, "Failed to enlist transaction resources from connection {2}. Transaction will be aborted." },
    { PREFIX + CONN_HANDLE_FAIL, "Failed to retrieve handle for connection {0}" },
    { PREFIX + DUPLICATE_CONNECTION, "A duplicate connection returned from managed connection factory {0}" },
    { PREFIX + DATA_ASSERT_ERROR, "A data level assertion occurred while managing connections for pool {0}" },
    { PREFIX + NEG_POOL_SIZE_ERROR, "Pool {0} cannot be initialized. The pool sizes (min, max, increment) must not be negative." },
    { PREFIX + NEG_TIMEOUT_ERROR, "Pool {0} cannot be initialized. The pool timeouts must not be negative." },
    { PREFIX + MIN_POOL_SIZE_ERROR, "Pool {0} cannot be initialized. The minimum pool size must be <= the maximum pool size." },
    { PREFIX + INVALID_FACTORY_ERROR, "Pool {0} cannot be initialized. A valid ManagedConnectionFactory was not provided." },
    { PREFIX + CONN_DESTROY_ERROR, "An error occurred while attempting to destroy connection {0}" },
    { PREFIX + POOL_STATE_ERROR, "Pool state error in {0}.  Cannot process request." },
    { PREFIX + CONN_CREATE_ERROR, "An error occurred while attempting to create connections for {0}" },
    { PREFIX + POOL_FlOODED_ALLOC_CONN_ERR,"{0} Threads are already waiting to get connection." +
         "The pool {1} doesn't have a connection available for the request."},
    // Debug
    { PREFIX + CONN_POOL_STARTED, "SCC ConnectionManager pool {0} started" },
    { PREFIX + CONN_POOL_STOPPED, "SCC ConnectionManager pool {0} stopped" },
    { PREFIX + CONN_POOL_RESET, "SCC ConnectionManager pool {0} reset" },
    { PREFIX + REQUEST_BLOCKED, "Waiting for an available connection in the {0} partition of {1}" },
    { PREFIX + CONN_BUSY, "Connection {0} in the {1} partition of {2} is now busy" },
    { PREFIX + CONN_FREE, "Connection {0}  of {1} is now available" },
    { PREFIX + CONN_CREATED, "Created connection {0} in the {1} partition of {2}" },
    { PREFIX + CONN_DESTROYED, "Destroyed connection {0} from {1}" },
    { PREFIX + CONN_POOL_RESET_IGNORE, "Ignoring pool reset request from {0}. Connection is no longer in the pool." },
    { PREFIX + CONN_INVALIDATED, "Invalidated connection {0}" },
    
    {DEFAULT_PARTITION_NAME, "<Default>"},
    //-----------------FINAL PLACE-HOLDER---------------------------------------
    { PREFIX + 9999  , "{0}"  },
    // End place-holder entry...
  };

  /**
   * Returns the contents of the bundle
   * @return   Object[][]
   */
  @Override
  protected Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy. ListResourceBundle reads it on the first
    // lookup and builds its own key map, so every key must be a String. PREFIX + int concatenation
    // guarantees this: "126." + 107 gives "126.107". The placeholder key PREFIX + 9999 appears at
    // both the start and the end of the array with the same "{0}" template, so whichever entry the
    // map keeps, "126.9999" returns a template that echoes its single argument. Any other entry
    // added to the array needs a unique key, because a repeated key keeps only one of its
    // templates.
    return contents;
  }

} // end class WmConnectionBundle
