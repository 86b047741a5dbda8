package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.log.JournalLogProducer;

/**
 * TranFactory is used to create all Tran instances.
 */

public class TranFactory
{
  /**
   * Every transaction is made through here, taking the timeout given.
   */
  static public Tran create(WmTransactionManager tm, JournalLogProducer l, long timeout)
  {
    return(new Tran(tm, l, timeout));
  }
 
}
