package com.wm.app.b2b.server.jms.consumer;

import com.webmethods.jms.WmMessageConsumer;
import com.webmethods.jms.impl.WmJMSInputStream;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

public class WmOnDemandConsumer extends OnDemandConsumer{

    private static final String LMS_READ_TIMEOUT_PROPERTY =  "watt.server.jms.wmjms.lms.readTimeout"; //$NON-NLS-1$
    private static final int LMS_READ_TIMEOUT_DEFAULT = 30000;
    /**
     * Read once when the class loads, so changing the property later does not affect consumers
     * created afterwards. The value is in milliseconds: the default 30000 is 30 seconds.
     */
    private static final int LMS_READ_TIMEOUT = Config.getPositiveIntProperty(LMS_READ_TIMEOUT_DEFAULT, LMS_READ_TIMEOUT_PROPERTY );     

    /**
     * Create an instance of an OnDemandConsumer. The message consumer
     * will use the given session, destination, selector and noLocal 
     * parameters to initialize the javax.jms.MessageConsumer that will be created.
     * 
     * @param alias - used to determine if the consumer and producer should be created with transactions.
     * @param session - the javax.jms.Session used to create the MessageConsumer.
     * @param dest - the javax.jms.Destination of the created consumer.
     * @param msgSelector - the message selector for this consumer.
     * @param durSubName - durable subscriber name, null if non-durable.
     * @param noLocal 
     * @exception JMSSubsystemException if the consumer could not be created or configured.
     * @exception ResourceUnavailableException if the consumer could not be created.
     */
    protected WmOnDemandConsumer(ConnectionAlias alias, Session session, 
                                 Destination dest, String msgSelector, 
                                 String durSubName, boolean noLocal)       
        throws JMSSubsystemException, ResourceUnavailableException {
        super(alias, session, dest, msgSelector, durSubName, noLocal);
        try{
            // Set Max Receive to 1.
            ((WmMessageConsumer)_consumer).setMaxReceive(1);
        } catch (JMSException jmse) {
            // Closes the consumer before rethrowing because the caller never receives this
            // instance and could not close it. Errors from close are ignored so the original
            // JMSException is what surfaces.
            try {
                _consumer.close(); 
            } catch (Exception e2) {}
            throw new JMSSubsystemException(jmse);
        }        
    }
             
    /**
     * Returns the input stream of the onDemandConsumer once data is available.
     * 
     * Transacted connections are not supported: the consumer is closed and
     * a JMSSubsystemException is thrown.
     * 
     * @param waitTimeInMs - the amount of time to wait for data in milliseconds
     * @return the WmJMSInputStream for this OnDemand Consumer, or null if no data became available.
     * @throws JMSSubsystemException if the connection is transacted.
     * @throws JMSException if JMS fails to provide the stream. 
     */
    public WmJMSInputStream receiveWmJMSInputStream(long waitTimeInMs)
        throws JMSSubsystemException, JMSException, IOException {

        // Any transaction type other than 0 is rejected. The consumer is closed first, so this
        // instance cannot be used again after this exception.
        if(_alias.getTransactionType() != 0){
            try{ _consumer.close(); }catch(Exception e){}
            throw new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_LMS);       
        }
        
        WmJMSInputStream inputStream = (WmJMSInputStream)((WmMessageConsumer)_consumer).getInputStream();
        // Applied on every call, so each stream returned uses the configured timeout.
        inputStream.setReadTimeout(LMS_READ_TIMEOUT);
        // Data already buffered is returned at once, even when waitTimeInMs is zero or negative.
        if (inputStream.available() > 0) {
            return inputStream;
        } 
        
        // A non-positive wait skips polling, so the result is null whenever nothing is buffered
        // yet.
        if (waitTimeInMs > 0 && waitForStream(inputStream, waitTimeInMs)) {
            return inputStream;
        }
        return null;
    }   

    /**
     * Ensure there is atleast 1 byte available in the stream before reading it.
     * @param inputStream the stream to use
     * @param waitTime maximum number of milliseconds to wait for the stream
     * @return boolean did we find the stream?
     */     
    private boolean waitForStream(WmJMSInputStream inputStream, long waitTime) throws IOException {
        // The deadline is fixed up front and remainingTime is recomputed after each sleep, so
        // oversleeping shortens later waits. Example: a waitTime of 5000 sleeps about 2000, 2000,
        // then 1000, checks once more, then returns false.
        long maxWaitTime = System.currentTimeMillis() + waitTime;
        long remainingTime = waitTime;
        // Polls in slices of at most 2 seconds. An interrupt ends the wait with false, the same
        // result as a timeout.
        while (inputStream.available() < 1) {
            try {
                // wait a max of 2 seconds
                if (remainingTime > 2000) {
                    Thread.sleep(2000l);
                }
                else if (remainingTime > 0) {
                    Thread.sleep(remainingTime);
                } else {
                    // not found and not waiting
                    return false;
                }
            } catch (java.lang.InterruptedException ex) {
                // not found and been interrupted
                return false;
            }                
            
            // not found, try again
            remainingTime = maxWaitTime - System.currentTimeMillis();
        }
        // found the stream, use it
        return true;
    }

    /**
     * Sets the max receive value of the underlying WmMessageConsumer.
     * @throws JMSException
     */
    public void setMaxReceive(int maxReceive) throws JMSException{
        ((WmMessageConsumer)_consumer).setMaxReceive(maxReceive);
    }
}
