package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.XAResource;

/**
 * A resolver returns null for recovery ids it does not recognise, so that ResourceResolver goes on
 * to the next one.
 */
public interface ResourceResolverIf
{
  /**
   * Reconstruct an XAResource from its recovery id.
   * 
   * @returns An XAResource meant for recovery or null if this ResourceResolverIf can't resolve the XAResource
   *
   * @throws ResourceResolutionException if an error occurred while resolving the resource
   *
   * Synchronization:
   *   The method may be used simultaneously by multiple threads resolving resources.
   */
  public XAResource resolve( String recoveryId ) throws ResourceResolutionException;

  /**
   * Clean up an XAResource produced by this ResourceResolverIf.
   * 
   * @returns True if the XAResource was produced by this ResourceResolverIf.
   */
  public boolean release( XAResource xar );
}
