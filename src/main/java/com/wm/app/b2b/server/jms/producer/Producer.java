/*
 * Turns IData content into JMS messages and sends them through one MessageProducer bound to one
 * Session. The single-message path runs from send(IData, Destination) or send(header, properties,
 * body[, destination]) into sendMessage. sendMessage encodes the body with the coder, and the
 * private send applies properties and header fields and hands the message to the producer.
 * sendBatch builds every message first and sends them all in one provider call. Both paths retry
 * on OutOfMemoryError and map JMS failures through the alias's error resolver into
 * JMSSubsystemException, ResourceUnavailableException or SendingUnavailableException.
 */
package com.wm.app.b2b.server.jms.producer;

import com.webmethods.jms.WmMessageProducer;
import com.webmethods.jms.impl.WmMessageImpl;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.ErrorResolver;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Wraps a JMS Session and the MessageProducer created on it.
 */
class Producer {

    /**
     * Connection alias the session belongs to; it supplies the error resolver and resolves
     * reply-to names given as strings.
     */
    ConnectionAlias      _alias;
    /**
     * Session used to create messages through the coder and, unless a sender is passed in, to
     * create the producer; close() closes it.
     */
    Session              _session;
    /**
     * Producer that performs every send; for sendBatch it must be a WmMessageProducer.
     */
    MessageProducer      _sender;
    /**
     * Turns the body IData into a JMS Message created on _session.
     */
    MessageCoder         _coder;
    /**
     * Classifies JMSExceptions as fatal, as send-only transient, or otherwise as
     * resource-unavailable; the general JMSException branches check it for null before use.
     */
    ErrorResolver        _er;


    /**
     * Provider-set JMSX property names that setProperties skips, so content cannot override them.
     */
    final String[] JMS_PROVIDER_RESERVED_PROPERTIES = {
        "JMSXUserID",
        "JMSXAppID",
        "JMSXDeliveryCount",
        "JMSXProducerTXID",
        "JMSXConsumerTXID",
        "JMSXRcvTimestamp",
        "JMSXState"
    };
    
   /**
    * Create a producer on the supplied session for the given destination.
    *   
    * @param alias The connection alias the session belongs to.
    * @param destination The default destination of the producer.
    * @param session The JMS Session upon which to create the MessageProducer.
    * @exception JMSSubsystemException if error encountered
    * @exception ResourceUnavailableException if JMS resource not available
    */
    Producer(ConnectionAlias alias, Destination destination, Session session) throws JMSSubsystemException, ResourceUnavailableException {
        this(alias, destination, session, null);
    }
    
    /**
     * Uses the given sender as is when it is non-null; otherwise it creates one on the session for
     * destination, where a null destination gives a producer with no default target. The specific
     * catch clauses must stay ahead of the general JMSException one, or they would never be
     * reached.
     */
    Producer(ConnectionAlias alias, Destination destination, Session session, MessageProducer sender) throws JMSSubsystemException, ResourceUnavailableException {
       
        // Checked before any field is set, so a null session fails with a parameter error rather
        // than a NullPointerException from createProducer.
        if (session == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "session");

        try {
            _alias   = alias;
            _session = session;
            
            if (sender == null) {
                _sender  = session.createProducer(destination);
            } else {
                _sender = sender;
            }
            _coder   = new DefaultMessageCoder();      
            _er = alias.getErrorResolver();
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            throw new ResourceUnavailableException(ise);
        } catch (JMSException jmse) {
            // _er is assigned only after the producer is created, so a JMSException thrown by
            // createProducer finds it still null and is reported as ResourceUnavailableException.
            if (_er != null && _er.isFatal(jmse)) {
               throw new JMSSubsystemException(jmse);
            } else {
               throw new ResourceUnavailableException(jmse);
            }
        }
    }

   /**
    * Create a producer on the supplied session without a default destination.
    *   
    * @param alias The connection alias the session belongs to.
    * @param session The JMS Session upon which to create the MessageProducer.
    * @exception JMSSubsystemException if error encountered
    * @exception ResourceUnavailableException if JMS resource not available
    */
    Producer(ConnectionAlias alias, Session session) throws JMSSubsystemException, ResourceUnavailableException {
        // A null destination creates a producer without a default, so under JMS each send through
        // it needs an explicit destination.
        this(alias, null, session);
    }


   /**
    * <p> Send a message built from the 'header', 'properties' and 'body'
    * entries of the supplied IData.
    *
    * @param messageContent IData holding the message header, properties and body
    * @param destination target destination, or null for the producer's default destination
    * @return the sent message
    * @exception JMSSubsystemException if error encountered
    * @exception ResourceUnavailableException if JMS resource not available
    */
    Message send(IData messageContent, Destination destination) throws JMSSubsystemException, ResourceUnavailableException
    {		
        IData      header     = null;
        IData      properties = null;
        IData      body       = null;
    
        // A null messageContent leaves header, properties and body all null, and they are passed
        // on that way.
        if (messageContent != null)
        {
            IDataCursor ic = messageContent.getCursor();
            header         = IDataUtil.getIData(ic, "header");
            properties     = IDataUtil.getIData(ic, "properties");
            body           = IDataUtil.getIData(ic, "body");
        
            // The cursor is released once the three entries are read, before any sending starts.
            ic.destroy();
        }

        return send(header, properties, body, destination);
     }

     
   /**
    * <p> Send a message.
    *   
    * <p> The message is created from the specified body and sent to the specified
    * destination (if specified), or (if not specified) to the default destination
    * of the producer.  An OutOfMemoryError is retried up to three times, three
    * seconds apart.
    *
    * <p> Recognised header keys: priority (0-9), timeToLive (positive),
    * deliveryMode ("1" or "NON_PERSISTENT" for non-persistent delivery),
    * correlationID or JMSCorrelationID, replyTo (Destination or destination name)
    * or JMSReplyTo (Destination), JMSType and JMSMessageIDHint.
    * Reserved JMSX properties are not set.
    *
    * @param header IData of JMS message headers to set on target message
    * @param properties IData of property name/value pairs to set on target message
    * @param body body of the message
    * @param destination target destination, or null for the producer's default destination
    * @return newly produced message
    * @exception JMSSubsystemException if error encountered
    * @exception ResourceUnavailableException if JMS resource not available
    */
    Message send(IData header, IData properties, IData body, Destination destination) throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException
    {	
        Message message = null;
        
        try {
            message = sendMessage(header, properties, body, destination);
        } catch (OutOfMemoryError oom) {
            // The first OutOfMemoryError is logged, then the send is retried after a 3-second
            // pause before each attempt.
            JournalLogger.logDebug(31, 134);
            int oomRetryCount = 0;
            boolean success = false;
            // Each retry calls sendMessage again, which re-encodes the body from the IData rather
            // than reusing a partly built message.
            do {
            	try
                {
                    // An interrupt only cuts the pause short; the retry still runs, and the
                    // interrupt flag is not restored.
                    Thread.sleep(3000);	
                }
                catch (InterruptedException iex) {}
            	try {
                    message = sendMessage(header, properties, body, destination);
                    success = true;
            	}
            	catch (OutOfMemoryError moom) {
                    // Trace: retry 1 fails and the count goes to 1, retry 2 fails and it goes to
                    // 2, retry 3 fails with the count at 2 and throws. That makes at most four
                    // attempts in all, with about nine seconds of waiting.
                    if (oomRetryCount < 2)
                        oomRetryCount++;
                    else
                        throw new JMSSubsystemException(moom);
            	}            	
            	
            } while (success != true);          
        }
        
        return message;        
    }

    
    /**
     * Batch sending needs the WmMessageProducer extension; the check runs before any message is
     * built, so an unsupported producer fails without touching the session.
     */
    Message[] sendBatch(IData[] messages, int deliveryMode, int priority, long timeToLive) throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException {
        if (!(_sender instanceof WmMessageProducer)) {
            throw new JMSSubsystemException(JMSBundle.SEND_BATCH_NOT_SUPPORTED_BY_PROVIDER);
        }
        
        Message[] jmsMessages = null;
        
        try {
            // Retries rerun prepareAndSendBatchMessages from the start, rebuilding every message,
            // with the same pause and limit as send.
            jmsMessages = prepareAndSendBatchMessages(messages, deliveryMode, priority, timeToLive);
        } catch (OutOfMemoryError oom) {
            JournalLogger.logDebug(31, 134);
            int oomRetryCount = 0;
            boolean success = false;
            do {
            	try
                {
                    Thread.sleep(3000);	
                }
                catch (InterruptedException iex) {}
            	
                try {
                    jmsMessages = prepareAndSendBatchMessages(messages, deliveryMode, priority, timeToLive);
                    success = true;
            	}
            	catch (OutOfMemoryError moom) {
                    if (oomRetryCount < 2) {
                        oomRetryCount++;
                    } else {
                        throw new JMSSubsystemException(moom);
                    }
            	}            	            	
            } while (success != true);          
        }

        return jmsMessages;
    }

    /**
     * Encodes the body and sends it, then maps failures. Format, destination and security errors
     * become JMSSubsystemException, while IllegalStateException and other JMSExceptions are sorted
     * by the resolver.
     */
    private Message sendMessage(IData header, IData properties, IData body, Destination destination) throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException, OutOfMemoryError {              
        Message message = null;
        
        try {
            message = _coder.toMessage(body, _session);
            send(header, properties, message, destination);
        } catch (MessageFormatException mfe) {
            throw new JMSSubsystemException(mfe);
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            // An IllegalStateException the resolver calls send-only transient becomes
            // SendingUnavailableException; any other becomes ResourceUnavailableException.
            if (_er.isTransientSendOnly(ise))
                throw new SendingUnavailableException(ise);
            else
                throw new ResourceUnavailableException(ise);
        } catch (JMSException jmse) {
            // The provider's linked cause, if present, is written to the server error log before
            // the exception is classified.
            Exception exc = jmse.getLinkedException();
            if (exc != null) {
                Server.logError(exc);
            }

            // Fatal takes precedence over send-only transient; with no resolver, or with neither
            // classification, the error falls through to ResourceUnavailableException.
            if (_er != null) {
                if (_er.isFatal(jmse)) {
                    throw new JMSSubsystemException(jmse);
                }
                else if (_er.isTransientSendOnly(jmse)) {
                    throw new SendingUnavailableException(jmse);
                }
            }
            
            throw new ResourceUnavailableException(jmse);
        } catch (OutOfMemoryError oome) {
            // Rethrown unchanged so the retry loop in send sees it; without this clause the
            // Throwable clause below would wrap it and the retry would never start.
            throw oome;
        } catch (JMSSubsystemException jmsse) {
              // Exceptions already wrapped, such as those from setProperties, pass through as they
              // are instead of being wrapped a second time by the Throwable clause.
              throw jmsse;
        } catch (Throwable t) {
            // Any other throwable, including runtime exceptions from the coder, is wrapped as
            // JMSSubsystemException.
            throw new JMSSubsystemException(t);
        }
        
        return message;
    }

    /**
     * Builds all messages before sending any, so a failure while building sends nothing. From each
     * header the batch path applies only correlation ID, reply-to and JMSType. Priority, time to
     * live and delivery mode come from the arguments and cover the whole batch.
     */
    private Message[] prepareAndSendBatchMessages(IData[] messages, int deliveryMode, int priority, long timeToLive) throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException, OutOfMemoryError {
        // A null array fails here, outside the try, as a plain NullPointerException rather than a
        // mapped exception.
        Message[] jmsMessages = new Message[messages.length];
        try {
            IData header = null;
            IData properties = null;
            IData body = null;
            IDataCursor msgCr = null;
            
            // A null element makes getCursor throw a NullPointerException, which the Throwable
            // clause wraps as JMSSubsystemException.
            for (int m = 0; m < messages.length; m++) {
                msgCr = messages[m].getCursor();
                header = IDataUtil.getIData(msgCr, "header");
                properties = IDataUtil.getIData(msgCr, "properties");
                body = IDataUtil.getIData(msgCr, "body");
                
                jmsMessages[m] = _coder.toMessage(body, _session);
                
                if (properties != null) {
                    setProperties(jmsMessages[m], properties);
                }
                
                if (header != null) {
                    IDataCursor ic = header.getCursor();

                    // correlationID wins when both keys exist, and JMSCorrelationID is read only
                    // when correlationID is absent; a null value sets nothing.
                    if (ic.first("correlationID"))
                    {
                        Object o = ic.getValue();
                        if (o != null)
                            jmsMessages[m].setJMSCorrelationID(o.toString());
                    }
                    else if (ic.first("JMSCorrelationID"))
                    {
                        Object o = ic.getValue();
                        if (o != null)
                            jmsMessages[m].setJMSCorrelationID(o.toString());
                    }

                    // When a replyTo key exists but its value is not a Destination, no reply-to is
                    // set and JMSReplyTo is not consulted.
                    if (ic.first("replyTo"))
                    {
                        Object obj = ic.getValue();
                        // Only handling the object case.  String case requires call to alias.getDestination.
                        if (obj != null)
                        {
                            if (obj instanceof Destination)
                                jmsMessages[m].setJMSReplyTo((Destination)obj);
                        }
                    }
                    else if (ic.first("JMSReplyTo"))
                    {
                        Object obj = ic.getValue();
                        if (obj != null)
                        {
                            if (obj instanceof Destination)
                                jmsMessages[m].setJMSReplyTo((Destination)obj);
                        }
                    }
                    
                    if (ic.first("JMSType"))
                    {
                        Object o = ic.getValue(); 
                        if (o != null)
                            jmsMessages[m].setJMSType(o.toString());
                    }
                }
            }
            // A single provider call sends the whole array with the shared delivery settings.
            sendBatchMessages(jmsMessages, deliveryMode, priority, timeToLive);
        } catch (MessageFormatException mfe) {
            throw new JMSSubsystemException(mfe);
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSSecurityException se) {
            throw new JMSSubsystemException(se);
        } catch (javax.jms.IllegalStateException ise) {
            if (_er.isTransientSendOnly(ise))
                throw new SendingUnavailableException(ise);
            else
                throw new ResourceUnavailableException(ise);
        } catch (JMSException jmse) {
            Exception exc = jmse.getLinkedException();
            if (exc != null) {
                Server.logError(exc);
            }

            if (_er != null) {
                if (_er.isFatal(jmse)) {
                    throw new JMSSubsystemException(jmse);
                }
                else if (_er.isTransientSendOnly(jmse)) {
                    throw new SendingUnavailableException(jmse);
                }
            }
            
            throw new ResourceUnavailableException(jmse);
        } catch (OutOfMemoryError oome) {
            throw oome;
        } catch (JMSSubsystemException jmsse) {
              throw jmsse;
        } catch (Throwable t) {
            throw new JMSSubsystemException(t);
        }
        return jmsMessages;
    }

    /**
     * The cast relies on the instanceof check at the top of sendBatch.
     */
    private void sendBatchMessages(Message[] jmsMessages, int deliveryMode, int priority, long timeToLive) throws JMSException {
        ((WmMessageProducer)_sender).send(jmsMessages, deliveryMode, priority, timeToLive);
    }

   /**
    * Send a message built from the supplied content to the default Destination. 
    *   
    * @param header IData of JMS message headers to set on target message
    * @param properties IData of property name/value pairs to set on target message
    * @param body body of the message
    * @return the sent Message.
    * @exception JMSSubsystemException if error encountered
    * @exception ResourceUnavailableException if JMS resource not available
    */    
    Message send(IData header, IData properties, IData body) throws JMSSubsystemException, ResourceUnavailableException
    {
        // A null destination selects the producer's default destination.
        return send(header, properties, body, null);
    }
    
    /**
     * Sets properties first, then reads header overrides into priority, timeToLive and
     * deliveryMode, which start at 4, 0 and PERSISTENT. Under JMS a time to live of 0 means the
     * message never expires. Correlation ID, reply-to, JMSType and the ID hint are set on the
     * message itself.
     */
    private void send(IData header, IData properties, Message message, Destination destination) throws JMSSubsystemException, JMSException {
        String clientMessageID = null;
       
        if (properties != null) {
        	setProperties(message, properties);
        }   
        int priority = 4;
        long timeToLive = 0;
        int deliveryMode = DeliveryMode.PERSISTENT;
        
        if (header != null) {
            IDataCursor ic = header.getCursor();

            // The value is parsed from its string form. "7" sets 7, while "12", "-1", "high" or a
            // null value (its toString throws and is caught) all keep the default 4.
            if (ic.first("priority"))
            {
                try
                {
                    int i = Integer.parseInt(ic.getValue().toString());
                    if (i >= 0 && i <= 9)
                        priority = i;
                }
                catch (Exception ignore_e) {}
            }
            
            // Only a positive value replaces 0: "60000" sets a 60-second expiry, while "0" or "-5"
            // keeps no expiry.
            if (ic.first("timeToLive"))
            {
                try
                {
                    long l = Long.parseLong(ic.getValue().toString());
                    if (l > 0)
                        timeToLive = l;
                }
                catch (Exception ignore_e) {}
            }
        
            // Only a String value is checked. "1" or "NON_PERSISTENT" switches to non-persistent
            // delivery, and anything else, including an Integer 1, stays persistent.
            if (ic.first("deliveryMode"))
            {
                Object o = ic.getValue();
                if (o != null && o instanceof String)
                {
                    String s = (String)o;
                    if (s.equals(String.valueOf(DeliveryMode.NON_PERSISTENT)) || s.equals("NON_PERSISTENT"))
                        deliveryMode = DeliveryMode.NON_PERSISTENT;
                }
            }
            
            if (ic.first("correlationID"))
            {
                Object o = ic.getValue();
                if (o != null)
                    message.setJMSCorrelationID(o.toString());
            }
            else if (ic.first("JMSCorrelationID"))
            {
                Object o = ic.getValue();
                if (o != null)
                    message.setJMSCorrelationID(o.toString());
            }
            
            // A Destination is used directly, and a non-empty string is resolved by name through
            // the alias. An empty string sets nothing and, being non-null, also stops JMSReplyTo
            // from being read.
            Object destObj = IDataUtil.get(ic, "replyTo");
            
            if (destObj != null) {
                if (destObj instanceof Destination) {
                    message.setJMSReplyTo((Destination)destObj);
                } else if (destObj instanceof String) {
                    String destString = (String)destObj;
                    if (destString.length() > 0) {
                        message.setJMSReplyTo(_alias.getDestination(destString, 0));
                    }
                }
            } else {
                // JMSReplyTo is used only as a Destination object, never as a name.
                destObj = IDataUtil.get(ic, "JMSReplyTo");
                if (destObj != null && destObj instanceof Destination) {
                    message.setJMSReplyTo((Destination)destObj);
                }
            }
            
            if (ic.first("JMSType"))
            {
                Object o = ic.getValue(); 
                if (o != null)
                    message.setJMSType(o.toString());
            }
            
            // The hint applies only to WmMessageImpl messages; if the loaded class lacks
            // setJMSMessageIDHint, the NoSuchMethodError is ignored and the message is still sent.
            if (ic.first("JMSMessageIDHint"))
            {
                Object o = ic.getValue();
                if (o != null && message instanceof WmMessageImpl) {
                    clientMessageID = o.toString();
                    try {
                        ((WmMessageImpl)message).setJMSMessageIDHint(clientMessageID);
                    } catch (NoSuchMethodError nsme) {
                    }
                }
            }
        }
    	
        // An explicit destination overrides the producer's default; otherwise the producer's own
        // destination is used.
        if (destination != null) {
        	_sender.send(destination, message, deliveryMode, priority, timeToLive);
        } else {
        	_sender.send(message, deliveryMode, priority, timeToLive);
        }
    }

    /**
     * Copies every entry of properties onto msg, choosing the typed setter from the value's
     * runtime type; null, empty and reserved JMSX names are skipped.
     */
    private void setProperties(Message msg, IData properties) throws JMSException, JMSSubsystemException {
        IDataCursor ic = properties.getCursor();
        
        while (ic.hasMoreData()) {
            ic.next();
            String propertyName = ic.getKey();
            Object propertyValue = ic.getValue();
            
            if (propertyName == null || propertyName.length() == 0 || isJMSReservedProperty(propertyName))
                continue;
            
            try
            {
                // Values with no typed setter here, such as Character, go to setObjectProperty,
                // which under JMS rejects anything but primitive wrappers and String with
                // MessageFormatException.
                if (propertyValue instanceof String)
                    msg.setStringProperty(propertyName, (String)propertyValue);
                else if (propertyValue instanceof Integer)
                    msg.setIntProperty(propertyName, (Integer)propertyValue);
                else if (propertyValue instanceof Boolean)
                    msg.setBooleanProperty(propertyName, (Boolean)propertyValue);
                else if (propertyValue instanceof Byte)
                    msg.setByteProperty(propertyName, (Byte)propertyValue);
                else if (propertyValue instanceof Double)
                    msg.setDoubleProperty(propertyName, (Double)propertyValue);
                else if (propertyValue instanceof Float)
                    msg.setFloatProperty(propertyName, (Float)propertyValue);
                else if (propertyValue instanceof Long)
                    msg.setLongProperty(propertyName, (Long)propertyValue);
                else if (propertyValue instanceof Short)
                    msg.setShortProperty(propertyName, (Short)propertyValue);
                else
                    msg.setObjectProperty(propertyName, propertyValue);
            } catch (JMSException jmse) {
                // Wrapped here, so a property failure reaches callers as JMSSubsystemException and
                // bypasses the resolver's fatal or transient classification in sendMessage.
                throw new JMSSubsystemException(jmse);
            }
        }
        
        ic.destroy();
    }

    /**
     * Closes the producer before its session, swallowing each failure separately so that a failed
     * producer close still lets the session close.
     */
    public void close()
    {
        try {
            _sender.close();
        } catch (Throwable t) {}
        try {
            _session.close();
        } catch (JMSException jmse) {}
    }

    /**
     * Closes only the producer; _session stays open and is not touched by this call.
     */
    public void closeMessageProducerOnly()
    {
        try
        {
            _sender.close();
        }
        catch (JMSException jmse) {}
    }
    
    /**
     * Exact, case-sensitive linear scan of the seven reserved names, so "jmsxuserid" is not
     * treated as reserved.
     */
    private boolean isJMSReservedProperty(String propertyName) {
        boolean reserved = false;
        
        for (int i = 0; i < JMS_PROVIDER_RESERVED_PROPERTIES.length; i++) {
            if (propertyName != null && propertyName.equals(JMS_PROVIDER_RESERVED_PROPERTIES[i])) {
                reserved = true;
                break;
            }
        }
        
        return reserved;
    }
    
}
