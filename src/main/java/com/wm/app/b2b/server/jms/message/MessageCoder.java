package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.data.IData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Encodes/decodes JMS messages to/from IData documents, which are used by webMethods
 * IS to represent incoming/outgoing messages. 
 * 
 * When creating/using a CUSTOM MessageCoder the following should be noted:
 *	  a) A custom MessageCoder needs to implement this interface.
 *		
 *    b) A public no-arg constructor must be included.
 */
public interface MessageCoder {
    
	/**
	 * Construct a JMS message using the content of an IData
	 * 
	 * @param data the IData to be encoded.
	 * @param session the JMS session that will be used to generate a JMS message.
	 * @return a new javax.jms.Message.
	 * @throws JMSSubsystemException for problems encountered in the encoding/decoding logic.
	 * @throws JMSException for general JMS errors.
	 */
    public Message toMessage(IData data,  Session session) throws JMSSubsystemException, JMSException; 
    
    
    /**
     * Generates an IData document for the passed JMS message.
     * 
	 * @param message  the javax.jms.Message to be encoded.
	 * @param encodeAll should the original message be encoded in the document?
	 * @return an IData representation of the passed message.
	 * @throws JMSSubsystemException for problems encountered in the encoding/decoding logic.
     */
    public JMSMessage fromMessage(Message message, boolean encodeAll) throws JMSSubsystemException; 
    
}
