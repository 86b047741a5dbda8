/*
 * Holds the alias, session, reply destination and correlation ID for one reply, each fixed at
 * construction and exposed through getters with no setters.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.Destination;
import javax.jms.Session;

public class ReplyContext {
    private ConnectionAlias _alias;
    private Session         _session;
    private Destination     _destination;
    private String          _correlationID;
    
    /**
     * Stores the arguments as given, without null checks, so any getter can return null.
     */
    public ReplyContext(ConnectionAlias alias, Session session, Destination destination, String correlationID) {
        _alias         = alias;
        _session       = session;
        _destination   = destination;
        _correlationID = correlationID;
    }
    
    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    public Session getSession() {
        return _session;
    }

    public Destination getDestination() {
        return _destination;
    }

    public String getCorrelationID() {
        return _correlationID;
    }
    

}
