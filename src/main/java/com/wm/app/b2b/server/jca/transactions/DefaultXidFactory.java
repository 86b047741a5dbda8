/*
 * Builds a branch Xid by copying a WmXid with a new branch qualifier, and refuses every other Xid
 * type.
 */
package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/**
 * Creates branch Xids from existing WmXid instances.
 */
public class DefaultXidFactory implements XidFactory
{
  public Xid createBranch( Xid xid, byte [] newBranchQualifier )
  { 
    if( xid instanceof WmXid )
      return new WmXid( (WmXid)xid, newBranchQualifier );
    else
      throw new UnsupportedOperationException();
  }
}
