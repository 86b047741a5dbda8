package com.wm.app.b2b.server;

/**
 * A factory for content handler instances.
 **/
public abstract class ContentHandlerFactory
{
  /**
   * Create an instance of the ContentHandler supported by this factory.
   *
   * @return an instance of ContentHandler
   **/
  public abstract ContentHandler create();
}
