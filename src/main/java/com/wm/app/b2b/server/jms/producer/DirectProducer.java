package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.message.IDataMessage;

import javax.jms.Message;

/**
 * A producer object that sends messages to a destination.
 */
public interface DirectProducer
{
    
	/**
     * Sends a message to the destination 
     * @param idataMessage
     * @throws Exception
     */
    public void send(IDataMessage idataMessage) throws Exception;
    
    /**
     * Sends a message to the destination. If no reply is required, it will immediately return null without
	 * waiting for a reply. If reply is required, timeout in millisecond is specified.
     * @param replyDestName
     * @param replyDestType
     * @param idataMessage
     * @param timeOut
     * @return Message
     * @throws Exception
     */
    public Message sendAndWait(String replyDestName, int replyDestType, IDataMessage idataMessage, long timeOut) throws Exception;
    
    
    /**
     * Explicitly close the producer 
     * @throws Exception
     */
    public void close() throws Exception;
    
}
