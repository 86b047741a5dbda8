package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.data.IData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A trivial message coder/decoder.
 * 
 * For incoming JMS messages this class passes along the javax.jms.Message 
 * within the JMSMessage.
 * 
 * For outgoing JMS messages, this class produces null.
 */
public class SimpleMessageCoder implements MessageCoder
{
    public Message toMessage(IData data, Session session) throws JMSCoderException, JMSException
    {
        // This coder never builds outgoing messages, so callers always get null.
        return null;
    }
    
    
    public JMSMessage fromMessage(Message message, boolean encodeAll) throws JMSCoderException
    {
        JMSMessage doc = new JMSMessage();
        
        // A null message returns null rather than an empty JMSMessage.
        if (message == null) {
            return null;
        }
        
        try {
			// set javax.jms.Message
			doc.setMessage(message);
            // The ID always comes from the JMS header, since this coder does not read properties.
            doc.setMsgID(message.getJMSMessageID());

			// as a trivial coder (which by nature has no knowledge of properties)
			// this should default to null.
			doc.setActivationID(null);

            // update JMS message with delivery count
		    if(message.propertyExists("JMSXDeliveryCount")){           
                // Same rule as DefaultMessageCoder: the provider's count wins. Otherwise 1 on
                // first delivery, and -1 for a redelivery with unknown count.
                doc.setDeliveryCount(message.getIntProperty("JMSXDeliveryCount"));                        	                   	    		
            }
		    else if(!message.getJMSRedelivered()){
                // initial delivery
                doc.setDeliveryCount(1);
            } 
		    else {
            	// expected to be >= 2
		        doc.setDeliveryCount(-1);
            }             
        }
        catch (JMSException jmse) {
            // Wrapped without logging, unlike DefaultMessageCoder.
            throw new JMSCoderException(jmse);
        }
        return doc;
    }

}
