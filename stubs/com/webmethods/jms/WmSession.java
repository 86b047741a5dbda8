package com.webmethods.jms;

import javax.jms.Session;

/**
 * Stand-in for the JMS provider's WmSession: a session of a WmConnectionImpl.
 */
public interface WmSession extends Session {
}
