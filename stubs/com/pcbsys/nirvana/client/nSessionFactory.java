package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nSessionFactory: makes sessions on the in-process
 * realm. The session connects on init.
 */
public class nSessionFactory {

    public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException {
        return create(attributes, null, null, null);
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler)
            throws nIllegalArgumentException {
        return create(attributes, handler, null, null);
    }

    public static nSession create(nSessionAttributes attributes, String user, String password)
            throws nIllegalArgumentException {
        return create(attributes, null, user, password);
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler,
                                  String user, String password) throws nIllegalArgumentException {
        if (attributes == null) {
            throw new nIllegalArgumentException("Session attributes are required");
        }
        nSession session = new nSession(attributes, user);
        if (handler != null) {
            session.addReconnectHandler(handler);
        }
        return session;
    }
}
