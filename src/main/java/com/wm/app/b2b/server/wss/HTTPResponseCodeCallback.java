package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

/**
 * Callback stored on the {@link MessageContext} under the key
 * {@link HTTPResponseCodeCallback#MESSAGE_CONTEXT_PROPERTY_KEY}. It lets the
 * service supply an HTTP response code other than the default and a
 * response message for it.
 */
public interface HTTPResponseCodeCallback {
	
	/**
	 * The callback is looked up on the message context under this literal name, which, unlike
	 * ContextPropertyKeys, carries no "$IS." prefix.
	 */
	public static final String MESSAGE_CONTEXT_PROPERTY_KEY = "HTTP_RESPONSE_CODE_CALLBACK";
	
	/**
	 * A status code together with the reason text to send with it.
	 */
	public interface ResponseCode {
		/**
		 * @return the HTTP response code to send back to the client
		 */
		public int getResponseCode();
		
		/**
		 * @return the message associated with the response code
		 */
		public String getResponseMessage();
		
	}
	
	/**
	 * @param messageContext - The {@link MessageContext} associated with the
	 * service execution.
	 * @return A {@link ResponseCode} that indicates the HTTP error code and
	 * response message to use.
	 */
	public ResponseCode getResponseCode (MessageContext messageContext);

}
