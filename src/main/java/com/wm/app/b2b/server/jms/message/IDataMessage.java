package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Represents an incoming JMS message as an IData. The header, properties, and body are
 * each held as an IData document.
 */
public class IDataMessage {

	/**
	 * The message header information.
	 */
	private IData _header;
	
	/**
	 * The message properties.
	 */
	private IData _properties;
	
	/**
	 * The message body.
	 */
	private IData _body;
	
	/**
	 * Default constructor.
	 */
	public IDataMessage() {}
	
	/**
	 * Get the header information.
	 * @return the header document.
	 */
	public IData getHeader() {
		return _header;
	}
	
	/**
	 * Get the property information.
	 * @return the JMS properties document.
	 */
	public IData getProperties() {
		return _properties;
	}
	
	/**
	 * Get the body information.
	 * @return the message body
	 */
	public IData getBody() {
		return _body;
	}
	
	/**
	 * Set the message header information.
	 * @param header the header.
	 */
	public void setHeader(IData header) {
		_header = header;
	}
	
	/**
	 * Set the message properties.
	 * @param properties the properties to set.
	 */
	public void setProperties(IData properties) {
		_properties = properties;
	}
	
	/**
	 * Set the message body.
	 * @param body the body to set.
	 */
	public void setBody(IData body) {
		_body = body;
	}
	
	/**
	 * Get the JMS message ID from the header.
	 * @return the String of the JMSMessageID
	 */
	public String getJMSMessageID(){
		String value = null;
		// Returns null when no header is set or when it lacks JMSMessageID.
		if(_header != null){
		    IDataCursor ic = _header.getCursor();
		    value = IDataUtil.getString(ic, "JMSMessageID");  //$NON-NLS-1$
		    ic.destroy();
		}
		
		return value;
	}
	
	/**
	 * Get a string representation of the JMS message.
	 * @return the jms message as a string.
	 */
	public String toString() {
		// Uses the platform line separator. A missing part prints as "empty", so all three parts
		// always appear, in header, properties, body order.
		String ls = System.getProperty("line.separator"); // $NON-NLS-1$
		String h = (_header == null) ? "header = empty" : ("header = " + _header); //$NON-NLS-1$ //$NON-NLS-2$
		String p = (_properties == null) ? "properties = empty" : ("properties = " + _properties); //$NON-NLS-1$ //$NON-NLS-2$
		String b = (_body == null) ? "body = empty" : ("body = " + _body); //$NON-NLS-1$ //$NON-NLS-2$
		return h + ls + p + ls + b;
	}
}
