package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This class is used to implement webMethods Integration Server's
 * <code>ProtocolInfoIf</code> interface in order to provide
 * input parameter values for a JMS trigger.
 * <p>
 * The <code>getProtocolProperty</code> provides access to the supported
 * built-in input parameter values.  The <code>setProtocolProperty</code>
 * and <code>getProtocolPropertyList</code> methods are not used, and the
 * latter always returns <code>null</code>.
 *
 * <table border cellpadding=2>
 *
 *  <thead>
 *   <tr>
 *    <td>Built-in Input Name</td>
 *    <td>Built-in Input Type</td>
 *    <td>Returned From <code>getProtocolProperty(...)</code></td>
 *   </tr>
 *	</thead>
 *
 *  <tbody>
 *	  <tr>
 *     <td><code>$transport</code></td>
 *     <td><code>IData</code></td>
 *     <td><code>transport</code></td>
 *	  </tr>
 *
 *	<tr>
 *     <td><code>$transport.protocol</code></td>
 *     <td><code>String</code></td>
 *     <td><code>"jms"</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.subprotocol</code></td>
 *     <td><code>String</code></td>
 *     <td>the supplied subprotocol</td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms</code></td>
 *     <td><code>IData</code></td>
 *     <td><code>jms</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.connectionAliasName</code></td>
 *     <td><code>String</code></td>
 *     <td><code>connectionAliasName</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.triggerName</code></td>
 *     <td><code>String</code></td>
 *     <td><code>triggerName</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.destinationName</code></td>
 *     <td><code>String</code></td>
 *     <td><code>destinationName</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.destinationType</code></td>
 *     <td><code>String</code></td>
 *     <td>either <code>"QUEUE"</code> or <code>"TOPIC"</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs</code></td>
 *     <td><code>IData</code></td>
 *     <td><code>requestHdrs</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSCorrelationID</code></td>
 *     <td><code>String</code></td>
 *     <td><code>JMSCorrelationID</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSDeliveryMode</code></td>
 *     <td><code>Integer</code></td>
 *     <td><code>JMSDeliveryMode</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSDestination</code></td>
 *     <td><code>String</code></td>
 *     <td><code>JMSDestination</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSExpiration</code></td>
 *     <td><code>Long</code></td>
 *     <td><code>JMSExpiration</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSMessageID</code></td>
 *     <td><code>String</code></td>
 *     <td><code>JMSMessageID</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSPriority</code></td>
 *     <td><code>Integer</code></td>
 *     <td><code>JMSPriority</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSRedelivered</code></td>
 *     <td><code>Boolean</code></td>
 *     <td><code>JMSRedelivered</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSReplyTo</code></td>
 *     <td><code>String</code></td>
 *     <td><code>JMSReplyTo</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSTimestamp</code></td>
 *     <td><code>Long</code></td>
 *     <td><code>JMSTimestamp</code></td>
 *	</tr>
 *
 *	<tr>
 *     <td><code>$transport.jms.requestHdrs.JMSType</code></td>
 *     <td><code>String</code></td>
 *     <td><code>JMSType</code></td>
 *	</tr>
 *
 *   </tbody>
 * </table>
 *
 * In addition to the above defined built-in and user-defined (from
 * JMS properties) input parameters, this class collects user-defined
 * response fields that can be set using the
 * <code>setResponseFieldValue</code> method and read back with the
 * <code>getResponseFields</code> method.
 *
 */
public class JMSProtocolInfoIf
	implements ProtocolInfoIf {


	// the built-in JMS trigger properties:
	private IData _info;
	/**
	 * This cursor stays open for the object's lifetime so getProtocolProperty can reuse it; it is
	 * never destroyed here.
	 */
	private IDataCursor _infoCr;

	// the user-defined JMS reply properties:
	private Map<String, Object> _responseMap = new HashMap<String, Object>();


	/**
	 * Creates a new <code>JMSProtocolInfoIf</code> instance.
	 *
	 * @param message The JMS Message.
	 * @param jmsTrigger The JMS Trigger.
	 * @param trgDstIdx The index of the triggering destination
	 * 		(i.e. message listener).
	 * @param type The subprotocol.
	 */
	public JMSProtocolInfoIf( Message message, JMSTrigger jmsTrigger,
			int trgDstIdx, String type ) {

		// check for nulls:
		if ((jmsTrigger == null) || (message == null))
			return;


		// extract the connection alias name and the 
		// trigger name from the JMS Trigger:
		String aliasName = jmsTrigger.getAliasName();
		// When the trigger or message is null the constructor returns early, leaving _info and
		// _infoCr null, so every property lookup returns null.
		String triggerName = jmsTrigger.getName();


		// get the triggering destination name and type:
		String destName = null;
		String destType = null;
		// This defaults to 0, so a missing pair list or an out-of-range index still reports
		// "QUEUE" while destinationName stays null.
		int iType = 0;
		ArrayList<JMSDestinationFilterPair> dfps = jmsTrigger.getDestinationFilterPairs();
		if( dfps != null ) {
			try {
				JMSDestinationFilterPair dfp = dfps.get( trgDstIdx );
				destName = dfp.getDestinationName();
				iType = dfp.getDestinationType();
			} catch( IndexOutOfBoundsException ioobe ) {}
		}

		// Any type other than 0 or 1 leaves destType null.
		if( iType == 0 ) {
			destType = "QUEUE";
		} else if( iType == 1 ) {
			destType = "TOPIC";
		}


		// get the JMS Request Headers:
		IData requestHdrs = IDataFactory.create();
		try {
			IDataCursor requestHdrsCr = requestHdrs.getCursor();

			// get the JMS property names:
			Enumeration<?> e = message.getPropertyNames();
			if( e != null ) {
				while( e.hasMoreElements() ) {
					String key = (String)e.nextElement();
					Object value = message.getObjectProperty( key );
					IDataUtil.put( requestHdrsCr, key, value );
				}
			}

			// get the built-in JMS properties:
			IDataUtil.put( requestHdrsCr, "JMSCorrelationID", message.getJMSCorrelationID() );
			IDataUtil.put( requestHdrsCr, "JMSDeliveryMode", message.getJMSDeliveryMode() );
			// String.valueOf turns a null destination into the text "null" rather than a null
			// entry, and the same applies to JMSReplyTo.
			IDataUtil.put( requestHdrsCr, "JMSDestination", String.valueOf( message.getJMSDestination() ) );
			IDataUtil.put( requestHdrsCr, "JMSExpiration", message.getJMSExpiration() );
			IDataUtil.put( requestHdrsCr, "JMSMessageID", message.getJMSMessageID() );
			IDataUtil.put( requestHdrsCr, "JMSPriority", message.getJMSPriority() );
			IDataUtil.put( requestHdrsCr, "JMSRedelivered", message.getJMSRedelivered() );
			IDataUtil.put( requestHdrsCr, "JMSReplyTo", String.valueOf( message.getJMSReplyTo() ) );
			IDataUtil.put( requestHdrsCr, "JMSTimestamp", message.getJMSTimestamp() );
			IDataUtil.put( requestHdrsCr, "JMSType", message.getJMSType() );

			// If any getter throws, the remaining headers are skipped and this cursor is not
			// destroyed, but the headers written so far are still published.
			requestHdrsCr.destroy();
		} catch( JMSException jmsex ) {
			// will be thrown by the JMS provider if can not access a given field
		}


		// create the "jms" IData:
		IData jms = IDataFactory.create();
		IDataCursor jmsDataCr = jms.getCursor();
		IDataUtil.put( jmsDataCr, "connectionAliasName", aliasName );
		IDataUtil.put( jmsDataCr, "triggerName", triggerName );
		IDataUtil.put( jmsDataCr, "destinationName", destName );
		IDataUtil.put( jmsDataCr, "destinationType", destType );
		IDataUtil.put( jmsDataCr, "requestHdrs", requestHdrs );
		jmsDataCr.destroy();


		// create the "transport" IData:
		IData transport = IDataFactory.create();
		IDataCursor transportCr = transport.getCursor();
		IDataUtil.put( transportCr, "protocol", "jms" );
		IDataUtil.put( transportCr, "subprotocol", type );
		IDataUtil.put( transportCr, "jms", jms );
		transportCr.destroy();


		// create the "info" IData:
		_info = IDataFactory.create();
		_infoCr = _info.getCursor();
		IDataUtil.put( _infoCr, "transport", transport );
	}


	/**
	 * Gets the protocol property for the input parameter.
	 *
	 * @param key Field name by which to access a particular
	 * protocol property.
	 */
	public Object getProtocolProperty( String key ) {
		// Only the top-level key "transport" is present; nested fields must be read from the
		// returned IData.
		if( _infoCr != null && _infoCr.first( key ) ) {
			return( _infoCr.getValue() );
		} else {
			return( null );
		}
	}


	/**
	 * Not supported; the property is not set.
	 *
	 * @param key Field name by which to access a particular protocol
	 * property.
	 * @param value Ignored.
	 * @return Always <code>false</code>.
	 */
	public boolean setProtocolProperty( String key, String value ) {
		return( false );
	}


	/**
	 * Not supported.
	 *
	 * @return Always <code>null</code>.
	 */
	public String[] getProtocolPropertyList() {
		return( null );
	}


	/**
	 * Not supported.
	 *
	 * @return Always <code>null</code>.
	 */
	public IData getResponseProtocolProperties() {
		return( null );
	}


	/**
	 * Sets a response field; null keys or values are ignored.
	 *
	 * @param key The key to store this value under.
	 * @param value The value to store.
	 */
	public void setResponseFieldValue( String key, Object value ) {
		// Null keys or values are dropped silently; a repeated key replaces the earlier value.
		if( _responseMap != null && key != null && value != null ) {
			_responseMap.put( key, value );
		}
	}


	/**
	 * Fetches the previously set response fields.
	 *
	 * @return Map containing the response field name/value pairs.
	 */
	public Map<String, Object> getResponseFields() {
		// The live map is returned, so changes made by the caller affect this object.
		return _responseMap;
	}
}
