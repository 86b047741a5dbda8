/*
 * Sends to a Destination object given at construction, rather than a named destination, through
 * the connection alias found in the runtime configuration. Each send opens a new auto-acknowledge
 * session, sends header, properties and body through a Producer built on it, and closes the
 * session in finally, even when the send fails. Only the alias name is taken from the parent;
 * sendAndWait sends nothing and returns null.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Producer that sends to a given destination through a new session on the alias.
 * sendAndWait is not supported and returns null.
 */
public class DirectProducerReplyImpl extends DirectProducerNativeImpl
{
    
    private Destination _destination;
    /**
     * Read once when the class loads, from the JMSSubsystem instance, so the subsystem must be set
     * up before this class is first used.
     */
    private static RuntimeConfiguration _rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
    
    public DirectProducerReplyImpl(String aliasName, Destination destination)
        throws JMSSubsystemException
    {
        super(aliasName);
        
        if (destination == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                "destination");
        
        _destination = destination;
    }
    
    
    public void send(IDataMessage idataMessage)
        throws JMSException, JMSSubsystemException, ResourceUnavailableException
    {
        // The alias is looked up again on every send, so each call uses the alias as currently
        // configured.
        ConnectionAlias alias = _rt.getConnectionAlias(_aliasName);
        Session session = null;
        try
        {
            session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
            Producer producer = new Producer(alias, _destination, session);
            producer.send(idataMessage.getHeader(),
                idataMessage.getProperties(), idataMessage.getBody());
        }
        finally
        {
            // Errors from closing the session are ignored so that any failure from the send itself
            // is the one that reaches the caller.
            if (session != null)
                try { session.close(); } catch (JMSException ignore) { }
        }
    }
    
    
    public Message sendAndWait(String replyToDestinationName, int replyToDestinationType, IDataMessage message, long waitTime) 
        throws Exception
    {
        // No message is sent, whatever arguments are given.
        return null;
    }

    
}
