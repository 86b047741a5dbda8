/*
 * Builds outbound dispatchers, each a new Dispatcher tied to this factory's dispatcher manager.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;

public class DefaultOutboundDispatcherFactory implements IOutboundDispatcherFactory {
  @Override
  public IOutboundDispatcher create() throws CommException {
    // The factory passes itself to obtain its dispatcher manager.
    IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
    // Unlike the inbound factory, each call creates a fresh instance.
    return new Dispatcher(dm);
  }

}
