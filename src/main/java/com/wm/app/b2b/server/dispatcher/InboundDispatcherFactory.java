/*
 * Returns the shared InboundBrokerDocDispatcher, first giving it the dispatcher manager's
 * retrieval scheduler so that its start and stop calls have a scheduler to use.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class InboundDispatcherFactory implements IInboundDispatcherFactory
{
  public IInboundDispatcher create()
    throws CommException
  {
    IInboundDispatcher id = InboundBrokerDocDispatcher.getDefault();
    IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
    id.setDocRetrievalScheduler(dm.getDmRetrievalScheduler());
    return id;
  }
}
