package com.wm.app.b2b.services;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;

public class NodeInfo
    extends BaseService
{
  /**
   * Holds only a service type; both baseInvoke variants return null and do no work.
   */
  public NodeInfo(NSServiceType impl_type)
  {
    super(null,  null,  impl_type);

  }// end of NodeInfo()

  public Values baseInvoke( Values pipe )
  {
    return null;
  }// end of baseInvoke( Values pipe )

  public IData baseInvoke( IData pipe )
  {
    return null;
  }// end of baseInvoke( IData pipe )

}// end of class: NodeInfo
