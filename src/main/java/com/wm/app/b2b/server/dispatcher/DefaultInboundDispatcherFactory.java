/*
 * Supplies the inbound dispatcher by handing out the lazily created default broker document
 * dispatcher.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class DefaultInboundDispatcherFactory implements IInboundDispatcherFactory {
  @Override
  public IInboundDispatcher create() throws CommException {
    // Every call returns the same shared instance that getDefault holds.
    return DefaultInboundBrokerDocDispatcher.getDefault();
  }
}
