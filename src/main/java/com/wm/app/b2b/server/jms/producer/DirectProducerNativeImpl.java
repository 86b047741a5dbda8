/*
 * Sends through a named connection alias by passing the alias, destination name and type, header,
 * properties, body and the CSQ flag to ProducerFacade on every call, so no JMS resources are held
 * between calls and close has nothing to do. send replaces the message header with the IData the
 * facade returns, if there is one. sendAndWait takes returnedHeader and replyMessage from the
 * facade's result, sets the header and returns the reply.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import javax.jms.Message;

/**
 * The native implementation for the direct producer API.  We do not attempt to 
 * cache the underlying connection.
 */
public class DirectProducerNativeImpl implements DirectProducer
{
    
    String _aliasName;
    private String _destinationName;
    private int _destinationType;
    private boolean _useCSQ;
    
    
    /**
     * Package-private constructor that checks only the alias; the destination fields stay null, 0
     * and false, as used by DirectProducerReplyImpl, which sends to its own Destination.
     */
    DirectProducerNativeImpl(String aliasName)
        throws JMSSubsystemException
    {
        if (aliasName == null || aliasName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                "aliasName");

        _aliasName = aliasName;

    }
    
    
    public DirectProducerNativeImpl(String aliasName, String destinationName, int destinationType, boolean useCSQ)
        throws JMSSubsystemException
    {
        this(aliasName);
        
        // A null destination name is rejected, but an empty one is accepted and passed to the
        // facade as is.
        if (destinationName == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                "destinationName");

        _destinationName = destinationName;
        _destinationType = destinationType;
        _useCSQ = useCSQ;
    }
               
    public void send(IDataMessage message) 
        throws Exception
    {
        IData result = ProducerFacade.send(_aliasName, _destinationName, _destinationType, 
                                           message.getHeader(), message.getProperties(), 
                                           message.getBody(), _useCSQ);
        
        // if a header was returned, set it on the message
        if (result != null)
        {
            // When the facade returns null, the caller's header is left unchanged.
            message.setHeader(result);
        }
    
    }
    
 
    public Message sendAndWait(String replyDestName, int replyDestType, IDataMessage message, long timeOut)
        throws Exception
    {
        // The reply destination name and type and the timeout are passed to the facade as given,
        // which does the sending and waiting.
        IData replyTo = ProducerFacade.sendAndWaitSOAP(_aliasName, _destinationName, _destinationType,
            replyDestName, replyDestType, timeOut, message.getHeader(), message.getProperties(), message.getBody(), _useCSQ);

        /* return the message */
        if (replyTo != null)
        {
            IDataCursor dataCr = replyTo.getCursor();
            IData h = IDataUtil.getIData(dataCr, "returnedHeader");
            Object m = IDataUtil.get(dataCr, "replyMessage");
            // The message header is replaced by whatever returnedHeader holds, and the reply is
            // cast to Message, so a reply of any other type throws ClassCastException.
            message.setHeader(h);
            return (Message) m;
        }
        // A null result from the facade leaves the header unchanged and returns no reply.
        return null;
    }
    
    public void close() throws Exception
    {
        // nothing is cached, so there is nothing to close
    }
}
