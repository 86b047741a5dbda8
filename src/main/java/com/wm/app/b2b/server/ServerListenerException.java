/*
 * Server exception for listener failures; the two message-only constructors set severity 1, while
 * the resource-keyed ones leave severity as the superclass sets it.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Exception thrown by Server or ServerListenerIf
 */
public class ServerListenerException extends ServerException {

  /**
   * Default ctor
   */
  public ServerListenerException() {
    super();
    setSeverity(1);
  }

  public ServerListenerException(String s) {
    super(s);
    setSeverity(1);
  }

  public ServerListenerException(Class c, String key, String who, String param) {
    super(c, key, who, param);
  }

  public ServerListenerException(Class c, String key, String who) {
    super(c, key, who);
  }

  public ServerListenerException(Class c, String key, String who, Object[] subst) {
    super(c, key, who, subst);
  }
}
