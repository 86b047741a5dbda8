package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;

/*******
 * This fault is thrown when no message is retrieved of the transport
 * after the configured timeout time.
 *
 */
public class MessageRetrievalTimeoutFault extends AxisFault {
    /**
     * Raised when no message arrives on the transport within the wait time.
     */
    public MessageRetrievalTimeoutFault(String message){
        super(message);
    }
}
