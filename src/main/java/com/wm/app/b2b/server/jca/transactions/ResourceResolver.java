package com.wm.app.b2b.server.jca.transactions;

import java.util.ArrayList;
import java.util.Iterator;

import javax.transaction.xa.XAResource;

/*
 * For recovery of transactions, it is necessary to have the ability to reconstruct
 * XAResource objects from a recovery id.
 * 
 * resolveXAResource iterates through the registered ResourceResolverIf objects and
 * returns the first XAResource one of them produces.  When done with the XAResource,
 * ResourceResolver.releaseXAResource should be called so that the ResourceResolverIf
 * that produced it can do any cleanup necessary.
 */

/* Synchronization:
 * Used as a singleton that is safe to call simultaneously from multiple threads.
 * Register and unregister replace the static list with a modified clone, so that
 * readers iterating over the old list are not disturbed.
 */
public class ResourceResolver
{
  private static ArrayList list = new ArrayList();

  /**
   * This method will iterate through the ResourceResolvers contained in list to produce
   * an XAResource from the recovery id xrid.  If no resolver knows how to resolve it,
   * an exception is thrown.
   */
  public static XAResource resolveXAResource( String xrid ) throws ResourceResolutionException
  {
    XAResource ret = null;
    // Resolvers are tried in the order they were registered, and the first non-null result wins.
    for( int i = 0; i < list.size(); i++ )
    {
      ResourceResolverIf rri = (ResourceResolverIf)(list.get( i ));
      try
      {
        ret = rri.resolve( xrid );
        if( ret != null )
          return ret;
      }
      catch( ResourceResolutionException e )
      {
        //rethrow the exception if no other ResourceResolverIf will try it
        if( i == list.size() - 1 )
          throw e;
      }
    }
    // Reached when the list is empty or every resolver returned null.
    throw new ResourceResolutionException( );
  }

  // ends the life of a resolved XAResource
  public static void releaseXAResource( XAResource xar )
  {
    Iterator i = list.listIterator();
    XAResource ret = null;
    while( i.hasNext() )
    {
      ResourceResolverIf rri = (ResourceResolverIf)(i.next());
      // Stops at the first resolver that claims the resource; if none claims it, the release is
      // silently ignored.
      if( rri.release( xar ) )
        return;
    }
  }

  public static void registerResolver( ResourceResolverIf rri )
  {
    // This locks the class, so concurrent registrations and removals are serialized; readers are never blocked.
    synchronized( ResourceResolver.class )
    {
      ArrayList newList = (ArrayList)list.clone();
      newList.add( rri );
      list = newList;
    }
  }

  public static void unregisterResolver( ResourceResolverIf rri )
  {
    synchronized( ResourceResolver.class )
    {
      ArrayList newList = (ArrayList)list.clone();
      newList.remove( rri );
      list = newList;
    }
  }
}
