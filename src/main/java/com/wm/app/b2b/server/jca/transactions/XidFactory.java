package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/**
 * Creates XIDs for transaction branches.
 */
public interface XidFactory
{
    /**
     * Returns new XID for the specified branch.
     * 
     * @param xid the XID of the branch
     * @param qualifer the branch qualifier of the branch
     * @return the created branch XID
     */
    public Xid createBranch(Xid xid, byte[] qualifer);
}
