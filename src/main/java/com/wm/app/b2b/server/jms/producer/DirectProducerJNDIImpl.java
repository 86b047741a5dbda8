/*
 * Sends IData-based messages to a destination found through JNDI, over one connection, one
 * non-transacted auto-acknowledge session and one producer that the constructor creates and that
 * every later call reuses until close. send turns the body into a JMS message with
 * DefaultMessageCoder, copies the user properties, applies priority, time to live, delivery mode,
 * correlation ID, reply-to and type from the header, sends, and then replaces the message's header
 * with the values the provider set. sendAndWait sends with a reply destination, either looked up
 * by name or a temporary queue, then starts the connection and waits for a reply whose correlation
 * ID equals the sent message's ID. close releases the producer, session and connection in that
 * order.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class DirectProducerJNDIImpl implements DirectProducer
{

    /**
     * The connection, session and producer are set once by the constructor and shared by every
     * call; the session also builds messages, temporary queues and reply consumers, so none of the
     * other methods work after close.
     */
    private Connection      _connection = null;
    private Session         _session = null;
    private MessageProducer _producer = null;
    /**
     * The JNDI context is kept after construction so that sendAndWait can resolve named reply
     * destinations through lookupDestination.
     */
    private Context         _jndiContext=null;
    
    /*
        This is a list of JMS reserved properties.
    */
    final String JMS_PROVIDER_RESERVED_PROPERTIES[] = {"JMSXUserID", "JMSXAppID", "JMSXDeliveryCount", "JMSXProducerTXID", "JMSXConsumerTXID", "JMSXRcvTimestamp", "JMSXState"};

    /**
     * Checks its inputs first, then builds the context, the connection factory and the connection,
     * session and producer in that order, because each step needs the one before it.
     */
    public DirectProducerJNDIImpl(String destinationJNDIName, Properties jndiProperties, String connectionFactoryJNDIName)
        throws JMSSubsystemException
    {
        
        // A null or empty Properties is rejected before any JNDI work starts, as are a null or
        // empty factory or destination name below.
        if (jndiProperties == null || jndiProperties.size() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "jndiProperties");
            
        if (connectionFactoryJNDIName == null || connectionFactoryJNDIName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionFactoryName");
            
        if (destinationJNDIName == null || destinationJNDIName.length() < 1)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
        
        // Create the JNDI context 
        try
        {
            // A NamingException here is rethrown with only its text, so no connection exists yet
            // and nothing needs closing.
            _jndiContext = new InitialContext(jndiProperties);
        }
        catch (NamingException ne)
        {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_CREATE_JNDI_CONTEXT, ne.toString());
        }
        
        // Lookup a connection factory
        ConnectionFactory connectionFactory = null;
        
        try
        {
            // A lookup that returns null or an object that is not a ConnectionFactory raises
            // UNABLE_TO_DIRECTLY_RETRIEVE_CF; that exception is not a NamingException, so it
            // passes the catch below unchanged, while naming failures get the _EX variant that
            // carries the cause.
            Object o = _jndiContext.lookup(connectionFactoryJNDIName);
            
            if (o == null || !(o instanceof ConnectionFactory))
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_CF, connectionFactoryJNDIName);
            
            connectionFactory = (ConnectionFactory) o;
        }
        catch (NamingException ne)
        {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_CF_EX, new Object[] {connectionFactoryJNDIName, ne});
        }
        
        // If any step fails, close() releases whatever was already created; close skips fields
        // that are still null, so a failure in createConnection closes nothing.
        try 
        {
            // Create the connection
            _connection = connectionFactory.createConnection();
            
            // Create the session
            _session = _connection.createSession(
                false, // transacted = false
                Session.AUTO_ACKNOWLEDGE);
            
            // Create a message producer
            _producer = _session.createProducer(lookupDestination(destinationJNDIName)); 
        }
        catch (JMSSubsystemException jse)
        {
            close();
            throw jse;
        }
        catch (javax.jms.JMSException jmse)
        {
            close();
            // JMS failures during setup are reported as UNABLE_TO_CREATE_PRODUCER with the
            // exception formatted by JMSUtil.
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_CREATE_PRODUCER, JMSUtil.jmsExceptionToString(jmse));
        }        
    }
    
    /**
     * Builds an empty message on the shared session, so it only works between construction and
     * close; JMS errors are wrapped.
     */
    public BytesMessage createBytesMessage() throws JMSSubsystemException
    {
        try
        {
            return _session.createBytesMessage();
        }
        catch (JMSException jmse)
        {
            throw new JMSSubsystemException(jmse);
        }
    }
    
    public TextMessage createTextMessage() throws JMSSubsystemException
    {
        try
        {
            return _session.createTextMessage();
        }
        catch (JMSException jmse)
        {
            throw new JMSSubsystemException(jmse);
        }
    }

    /**
     * Sends with no reply destination and drops the sent message that the private overload
     * returns.
     */
    public void send(IDataMessage idataMessage) throws JMSSubsystemException
    {
        send(idataMessage, null);
    }
    
    /**
     * Properties and the passed reply destination are set before the header fields, so a
     * Destination under the header keys replyTo or JMSReplyTo replaces the one passed in by
     * sendAndWait.
     */
    private Message 
    send(IDataMessage idataMessage, Destination replyToDestination)
        throws JMSSubsystemException
    {
        try
        {
            // create the message
            Message message = createMessage(idataMessage);
            
            // set the messages properties
            setProperties(message, idataMessage.getProperties());
            
            // if needed, set the reply to
            if (replyToDestination != null)
                message.setJMSReplyTo(replyToDestination);
            
            // Get the message's priority, delivery mode, and ttl
            int priority = 4;
            // Defaults used when the header is null or a key is absent or invalid: priority 4,
            // persistent delivery, and a time to live of 0, which in JMS means the message never
            // expires.
            int deliveryMode = DeliveryMode.PERSISTENT;
            long ttl = 0;
            
            if (idataMessage.getHeader() != null)
            {
                // Each key is found with first(key), which searches from the start, so the order
                // of keys in the header does not matter.
                IDataCursor ic = idataMessage.getHeader().getCursor();
                
                // Priority
                if (ic.first("priority"))
                {
                    try
                    {
                        // The value is parsed from its string form, so an Integer 7 and the String
                        // "7" both give priority 7; a value of 12 or "high" is ignored and
                        // priority stays 4.
                        int pri = Integer.parseInt(ic.getValue().toString());
                        if (pri >= 0 && pri <= 9)
                            priority = pri;
                    }
                    catch(Exception oe) {}
                }
                
                // Time to live
                if (ic.first("timeToLive"))
                {
                    try
                    {
                        // Only positive values are used: "30000" sets 30 seconds, while "0", "-5"
                        // or a parse failure keep the default of 0.
                        long timeToLive = Long.parseLong(ic.getValue().toString());
                        if (timeToLive > 0)
                            ttl = timeToLive;
                    }
                    catch(Exception oe) {}
                }
                
                // Delivery mode
                if (ic.first("deliveryMode"))
                {
                    // Only a String can change the mode: "NON_PERSISTENT" or the text of the
                    // DeliveryMode.NON_PERSISTENT constant switch it, while any other value, an
                    // Integer included, keeps persistent delivery.
                    Object obj = ic.getValue();
                    
                    if (obj != null && obj instanceof String) 
                    {
                        String dm = (String) obj;
                        
                        if (dm.equals(String.valueOf(DeliveryMode.NON_PERSISTENT)) ||
                            dm.equals("NON_PERSISTENT"))
                        {
                            deliveryMode = DeliveryMode.NON_PERSISTENT;                        
                        }
                    }
                }

                // Set the correlation ID
                if (ic.first("correlationID"))
                {
                    // correlationID takes precedence; JMSCorrelationID is read only when the
                    // correlationID key is absent, so a correlationID key holding null sets no
                    // correlation ID at all.
                    Object obj = ic.getValue();
                    
                    if (obj != null)
                        message.setJMSCorrelationID(obj.toString());
                }
                else
                {
                    if (ic.first("JMSCorrelationID"))
                    {
                        Object obj = ic.getValue();
                        
                        if (obj != null)
                            message.setJMSCorrelationID(obj.toString());
                    }
                }

                // Set the reply to
                if (ic.first("replyTo"))
                {
                    // Only an actual Destination object is accepted; a destination name given as a
                    // String is ignored, and JMSReplyTo is read only when replyTo is absent.
                    Object obj = ic.getValue();
                    
                    if (obj != null && obj instanceof Destination)
                        message.setJMSReplyTo((Destination)obj);
                }
                else
                {
                    if (ic.first("JMSReplyTo"))
                    {
                        Object obj = ic.getValue();
                        
                        if (obj != null && obj instanceof Destination)
                            message.setJMSReplyTo((Destination)obj);
                    }
                }

                // Set JMS type
                if (ic.first("JMSType"))
                {
                    // Any non-null value is stored as the JMS type through its toString text.
                    Object obj = ic.getValue();
                    
                    if (obj != null)
                        message.setJMSType(obj.toString());
                }
            } 
            
            // send the message
            _producer.send(message, deliveryMode, priority, ttl);
            
            // The caller's header is replaced by a new IData holding the values after sending,
            // such as the provider-assigned JMSMessageID and JMSTimestamp; the input keys like
            // priority or timeToLive are not carried over.
            if (message != null)
            {
                // update the header
                idataMessage.setHeader(updateHeader(message));
            }
            
            // Returned so that sendAndWait can read the JMSMessageID the provider assigned.
            return message;
        }
        catch (Exception jmse)
        {
            // Every failure, from encoding, properties, header fields or the provider, reaches the
            // caller as a JMSSubsystemException.
            throw new JMSSubsystemException(jmse);
        }
    }
    
    /**
     * The reply destination is ready before the send because its value goes into the message's
     * JMSReplyTo.
     */
    public Message sendAndWait(String replyDestName, int replyDestType, IDataMessage idataMessage, long timeOut)
        throws JMSSubsystemException
    {
        // create the replyTo destination 
        Destination replyDestination;
        
        // A null or empty name makes a temporary queue on the shared session; a non-empty name is
        // resolved through JNDI like the target destination.
        if (replyDestName != null && replyDestName.length() > 0)
        {
            replyDestination = lookupDestination(replyDestName);
        }
        else
        {
            try
            {
                replyDestination = _session.createTemporaryQueue();
            }
            catch (JMSException jmse)
            {
                throw new JMSSubsystemException(jmse);
            }
        }
        
        // send with a reply
        Message message = send(idataMessage, replyDestination);
        Message replyMessage = null;
        
        // A negative timeout sends without waiting and returns null; 0 or more creates a consumer
        // and waits.
        if (timeOut > -1)
        {
            MessageConsumer messageConsumer = null;
            
            // The connection is started here because the constructor leaves it stopped, and a
            // stopped connection delivers nothing to consumers; it stays started after this call.
            try
            {
                // Start the connection
                _connection.start();
                
                // Get the message id for correlation id filtering
                String messageID = message.getJMSMessageID();
                
                // Create message selector for correlation id
                String selector = "JMSCorrelationID = '" + messageID + "'";
                
                // The consumer is created after the send and takes only replies whose
                // JMSCorrelationID equals the sent message's ID, for example an ID of ID:42 gives
                // the selector JMSCorrelationID = 'ID:42'.
                messageConsumer = _session.createConsumer(
                    replyDestination, 
                    selector);
                
                // If timeout is 0 we need to pass 1 to the 
                // JMS MessageConsumer.receive API
                if (timeOut == 0) 
                {
                    // In JMS, receive(0) blocks with no limit, so a timeout of 0 becomes 1 ms and
                    // acts as an almost immediate check.
                    timeOut = 1; 
                }
                
                // Wait for reply
                replyMessage = messageConsumer.receive(timeOut);
            }
            catch (JMSException jmse)
            {
                throw new JMSSubsystemException(jmse);
            }
            finally
            {
                // The consumer is closed whether the wait succeeds, times out or fails, and close
                // errors are ignored so they cannot hide the result.
                if (messageConsumer != null)
                {
                    try { messageConsumer.close(); } 
                    catch (JMSException jmse) {}
                }
            }
        }
        // null means either no wait was requested or no matching reply arrived before the timeout.
        return replyMessage;
    }
    
    /**
     * A new coder is made for each call and builds the message on the shared session from the body
     * alone; headers and properties are applied afterwards by send.
     */
    private Message createMessage(IDataMessage idataMessage)
        throws Exception
    {
        MessageCoder coder = new DefaultMessageCoder();
        return coder.toMessage(idataMessage.getBody(), _session);
    }
    
    /**
     * Closes the producer, then the session, then the connection; each close error is ignored so
     * the later resources are still released, and the fields keep their references.
     */
    public void close() throws JMSSubsystemException
    {
        if (_producer != null)
        {
            try { _producer.close(); } 
            catch (javax.jms.JMSException jmse) {}
        }

        if (_session != null)
        {
            try { _session.close(); } 
            catch (javax.jms.JMSException jmse) {}
        }
        
        if (_connection != null)
        {
            try { _connection.close(); } 
            catch (javax.jms.JMSException jmse) {}
        }
    }

    // ==============================================================
    // Private methods
    // ==============================================================

    private Destination lookupDestination(String destinationName) 
        throws JMSSubsystemException
    {
        // Resolves a name through the stored JNDI context; null or a non-Destination result gives
        // UNABLE_TO_DIRECTLY_RETRIEVE_DEST, and a naming failure gives the _EX variant with the
        // cause.
        try
        {
            Object o = _jndiContext.lookup(destinationName);
            
            if (o == null || !(o instanceof Destination))
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_DEST, destinationName);
            
            return ((Destination) o);
        }
        catch (NamingException ne)
        {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_DIRECTLY_RETRIEVE_DEST_EX,
                new Object[] {destinationName, ne});
        }
    }
    
    /**
     * Iterates through the specified IData instance, setting the key/value
     * pairs as properties on the specified message. Each value is set with the
     * typed property setter that matches its type; other values are set as
     * object properties. Reserved provider properties are skipped.
     * @param msg
     * @param properties
     * @throws javax.jms.JMSException
     */
    private void setProperties(Message msg, IData properties)
        throws javax.jms.JMSException, JMSSubsystemException
    {
        // A null properties IData fails here, and send then reports it as a JMSSubsystemException.
        IDataCursor ic = properties.getCursor();

        String propName;
        Object propValue;
        
        // Every entry is visited in cursor order; entries with a null or empty key, or one of the
        // reserved names, are skipped.
        while (ic.hasMoreData())
        {
            ic.next();
            propName  = ic.getKey();
            propValue = ic.getValue();
            
            // If not a reserved provider property, set it in the msg

            if (propName != null && propName.length() > 0 && !isJMSReservedProperty(propName))
            {
                // Each wrapper type goes to its typed setter; any other value goes to
                // setObjectProperty, which under JMS rules rejects types other than primitive
                // wrappers and String, such as a nested IData, and that aborts the send.
                if (propValue instanceof String)
                {
                    msg.setStringProperty(propName, (String) propValue);
                }
                else if (propValue instanceof Integer)
                {
                    msg.setIntProperty(propName, ((Integer)propValue).intValue());
                }
                else if (propValue instanceof Boolean)
                {
                    msg.setBooleanProperty(propName, ((Boolean)propValue).booleanValue());
                }
                else if (propValue instanceof Byte)
                {
                    msg.setByteProperty(propName, ((Byte)propValue).byteValue());
                }
                else if (propValue instanceof Double)
                {
                    msg.setDoubleProperty(propName, ((Double)propValue).doubleValue());
                }
                else if (propValue instanceof Float)
                {
                    msg.setFloatProperty(propName, ((Float)propValue).floatValue());
                }
                else if (propValue instanceof Long)
                {
                    msg.setLongProperty(propName, ((Long)propValue).longValue());
                }
                else if (propValue instanceof Short)
                {
                    msg.setShortProperty(propName, ((Short)propValue).shortValue());
                }
                else
                {
                    msg.setObjectProperty(propName, propValue);
                }
            }
        }
        
        ic.destroy();
    }
    
    /**
     * Exact, case-sensitive match against the seven reserved names, so "JMSXUserID" is skipped but
     * "jmsxuserid" is set on the message.
     */
    private boolean isJMSReservedProperty(String propertyName)
    {
        boolean reserved = false;
        
        for (int i = 0; i < JMS_PROVIDER_RESERVED_PROPERTIES.length; i++)
        {
            if (propertyName != null && propertyName.equals(JMS_PROVIDER_RESERVED_PROPERTIES[i]))
            {
                reserved = true;
                break;
            }
        }
        
        return reserved;
    }
    
    private IData updateHeader(Message message)
    {
        // create the return IData
        IData newHeader = IDataFactory.create();
        IDataCursor newHeaderCr = newHeader.getCursor();

        // Set all header fields back into the pipeline
        try
        {
            // All nine reads share one try block, so if one getter throws, that key and every key
            // after it are missing from the new header.
            IDataUtil.put(newHeaderCr, "JMSCorrelationID", message.getJMSCorrelationID());
            IDataUtil.put(newHeaderCr, "JMSDeliveryMode",  message.getJMSDeliveryMode());        
            // Destinations are stored as their toString text, not as Destination objects, so
            // passing this header back into send will not set a reply-to, since send accepts only
            // Destination values.
            IDataUtil.put(newHeaderCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
            IDataUtil.put(newHeaderCr, "JMSExpiration", message.getJMSExpiration());
            IDataUtil.put(newHeaderCr, "JMSMessageID", message.getJMSMessageID());
            IDataUtil.put(newHeaderCr, "JMSPriority", message.getJMSPriority());
            // A missing reply-to is stored as null rather than the text "null" that String.valueOf
            // would give.
            IDataUtil.put(newHeaderCr, "JMSReplyTo", (message.getJMSReplyTo() == null) ? null : String.valueOf(message.getJMSReplyTo()));
            IDataUtil.put(newHeaderCr, "JMSTimestamp", message.getJMSTimestamp());
            IDataUtil.put(newHeaderCr, "JMSType", message.getJMSType());
        }
        catch (JMSException ignore) {}
        
        // destroy the cursor
        newHeaderCr.destroy();
        
        return newHeader;
    }
    
}
