package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Provides default methods for encoding/decoding JMS messages.
 */
public class DefaultMessageCoder implements MessageCoder
{
	/**
	 * Key for message property containing document coder type. (i.e. 'idata_bytes')
	 */
	public static final String CODER_KEY = "$coderType"; // $NON-NLS-1$
		
	/**
	 * Coder that supports conversion between an IData and a byte array.
	 */
	public static final String CODER_VALUE = "idata_bytes"; // $NON-NLS-1$
		
	/**
	 * Key for jms text message types.
	 */
	public static final String TYPE_STRING = "string"; // $NON-NLS-1$
	
	/**
	 * Key for jms object message types.
	 */
	public static final String TYPE_OBJECT = "object"; // $NON-NLS-1$
	
	/**
	 * Key for jms map message types.
	 */
	public static final String TYPE_MAP = "map"; // $NON-NLS-1$
	
	/**
	 * Key for jms stream message types.
	 */
	public static final String TYPE_STREAM = "stream"; // $NON-NLS-1$
	
	/**
	 * Key for jms data message types.
	 */
	public static final String TYPE_DATA = "data"; // $NON-NLS-1$
	
	/**
	 * Key for jms bytes message types.
	 */
	public static final String TYPE_BYTES = "bytes"; // $NON-NLS-1$
	
	/**
	 * Key for jms base message types.
	 */
	public static final String TYPE_MSG = "message"; // $NON-NLS-1$
	
	/**
	 * Key for message header.
	 */
	private static final String MSG_HEADER = "header"; // $NON-NLS-1$
	
	/**
	 * Key for message properties.
	 */
	private static final String MSG_PROPERTIES = "properties"; // $NON-NLS-1$
	
	/**
	 * Key for message body.
	 */
	private static final String MSG_BODY = "body"; // $NON-NLS-1$
		
	/**
	 * Property key
	 */
	private static final String PROP_UUID = "uuid"; // $NON-NLS-1$
	
	/**
	 * Property key
	 */
	private static final String PROP_ACTIVATION = "activation"; // $NON-NLS-1$


	/**
	 * Construct a JMS message using the content of an IData. The document should contain
	 * one of the following keys, checked in this order.<br><br>
	 * 
	 * <ul>
	 * <li>string (String)</li>
	 * <li>bytes (byte[] or Byte[])</li>
	 * <li>object (Serializable)</li>
	 * <li>data (IData)</li>
	 * <li>message (javax.jms.Message)</li>
	 * </ul>
	 * <p>
	 * If none of these keys is present, or the document is null, an empty message is created.
	 * </p>
	 * 
	 * @param body the IData to be encoded.
	 * @param jmsSession the JMS session that will be used to generate a JMS message.
	 * @return a new javax.jms.Message.
	 * @throws JMSCoderException for serialization/deserialization errors.
	 * @throws JMSException for general JMS errors.
	 */
	public javax.jms.Message toMessage(IData body, Session jmsSession) throws JMSCoderException, JMSException {
		// Checked before the body, so a null session fails even when body is null.
		if (jmsSession == null) {
			throw new JMSCoderException(JMSBundle.MISSING_REQUIRED_PARAMETER,
					"session");
		}
		
		javax.jms.Message result = null;
		IDataCursor messageCur = null;
		
		try {
			if (body == null) {
				result = jmsSession.createMessage();
			}
			else {
				messageCur = body.getCursor();
				
				// String
				if (messageCur.first(TYPE_STRING)) {
					Object theObject = messageCur.getValue();
					if (theObject instanceof String) {
						result = jmsSession.createTextMessage((String)theObject);
					}
					else {
						// A present key with the wrong value type, including a null value, is an
						// error. It does not fall through to the next key.
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_STRING);
					}
				}
				// Bytes
				else if (messageCur.first(TYPE_BYTES)) {
					Object theObject = messageCur.getValue();
					// Created before the type check, so on a type mismatch this message is simply
					// discarded.
					result = jmsSession.createBytesMessage();
					if (theObject instanceof byte[]) {
						((BytesMessage)result).writeBytes((byte[])theObject);
					}
					else if (theObject instanceof Byte[]) {
						Byte[] bytes = (Byte[])theObject;
						for (int i = 0; i < bytes.length; i++) {
							((BytesMessage)result).writeByte(bytes[i].byteValue());
						}
					}
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_BYTES);
					}
				}
				// Object
				else if (messageCur.first(TYPE_OBJECT)) {
					Object theObject = messageCur.getValue();
					if (theObject instanceof Serializable) {
						result = jmsSession.createObjectMessage();
						((ObjectMessage)result).setObject((Serializable)theObject);
					}
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_OBJECT);
					}
				}
				// Document
				else if (messageCur.first(TYPE_DATA)) {
					Object theObject = messageCur.getValue();
					if (theObject instanceof IData) {		
						// The IData is serialized to bytes and tagged with CODER_KEY. fromMessage
						// decodes such a body back under data instead of bytes.
						result = jmsSession.createBytesMessage();
						byte[] bytes = fromIData((IData)theObject);
						((BytesMessage)result).writeBytes(bytes);
						result.setStringProperty(CODER_KEY, CODER_VALUE);
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_IDATA);
					}
				}
				// Compound JMS Message
				else if (messageCur.first(TYPE_MSG)) {
					Object theObject = messageCur.getValue();
					if (theObject instanceof javax.jms.Message) {
						// The supplied message is returned as given; the session is not used for
						// it.
						result = (javax.jms.Message)theObject;
					} 
					else {
						throw new JMSCoderException(JMSBundle.DECODING_ERROR_MESSAGE);
					}
				}
				// Empty syntax
				else {
					result = jmsSession.createMessage();
					JournalLogger.logDebugPlus(1, 81, 134);
				}
			}
		} 
		finally {
			// Runs on every path, including coder exceptions, so the cursor is always released.
			if (messageCur != null)
			    messageCur.destroy();
		}
		return result;
	}
	
	
	/**
	 * Generates an IData document from the passed JMS message.
	 * 
	 * @param msg the javax.jms.Message to be encoded.
	 * @param addRawMessage should the original message be encoded in the document?
	 * @return an IData representation of the passed message.
	 * @throws JMSCoderException for serialization/deserialization errors.
	 */
	public JMSMessage fromMessage(javax.jms.Message msg, boolean addRawMessage) throws JMSCoderException {
		IData out = IDataFactory.create();
		IDataCursor outCur = out.getCursor();
		JMSMessage doc = new JMSMessage();
		
		// A null message returns null. Anything created above is then discarded.
		if (msg== null) {
			return null;
		}
		
		try {
			// Parse properties
			String uuid= null;
			String activationID= null;
			IData properties = IDataFactory.create();
			IDataCursor propCur = properties.getCursor();
			Enumeration names = msg.getPropertyNames();
			if (names != null) {
				while (names.hasMoreElements()) {
					String key = (String)names.nextElement();
					Object value = msg.getObjectProperty(key);
					IDataUtil.put(propCur,key,value);
						
					// A non-empty uuid property replaces JMSMessageID as the message ID. An empty
					// activation property is ignored.
					if (key.equals(PROP_UUID))
						uuid= String.valueOf(value);
					else if (key.equals(PROP_ACTIVATION))
						activationID= String.valueOf(value);
				}
			}
			IDataUtil.put(outCur, MSG_PROPERTIES, properties);

            // update JMS message with delivery count
            if(msg.propertyExists("JMSXDeliveryCount")){
                doc.setDeliveryCount(msg.getIntProperty("JMSXDeliveryCount"));                        	                   	    		
            }else if(!msg.getJMSRedelivered()){
                // initial delivery
                doc.setDeliveryCount(1);
            }else{
            	// expected to be >= 2
                doc.setDeliveryCount(-1);
            }             

				// add msgID (uuid) to internal JMS message
				if (uuid != null && uuid.length() >= 1)
					doc.setMsgID(uuid);
				else
					doc.setMsgID(msg.getJMSMessageID()); 

							
				// add activation ID to internal JMS message
				if (activationID != null && activationID.length() > 0)
					doc.setActivationID(activationID);
						
			// Parse headers (primitives only)
			IData header = IDataFactory.create();
			IDataCursor hdrCur = header.getCursor();
			IDataUtil.put(hdrCur, "JMSCorrelationID", msg.getJMSCorrelationID());
			IDataUtil.put(hdrCur, "JMSDeliveryMode", msg.getJMSDeliveryMode());
			// Destination and reply-to are stored as strings. A null value becomes the text "null"
			// through String.valueOf.
			IDataUtil.put(hdrCur, "JMSDestination", String.valueOf(msg.getJMSDestination()));
			IDataUtil.put(hdrCur, "JMSExpiration", msg.getJMSExpiration());
			IDataUtil.put(hdrCur, "JMSMessageID", msg.getJMSMessageID());
			IDataUtil.put(hdrCur, "JMSPriority", msg.getJMSPriority());
			IDataUtil.put(hdrCur, "JMSRedelivered", msg.getJMSRedelivered());
			IDataUtil.put(hdrCur, "JMSReplyTo", String.valueOf(msg.getJMSReplyTo()));
			IDataUtil.put(hdrCur, "JMSTimestamp", msg.getJMSTimestamp());
			IDataUtil.put(hdrCur, "JMSType", msg.getJMSType());
			IDataUtil.put(outCur, MSG_HEADER, header);	

			// Decode document body
			IData body = IDataFactory.create();
			IDataCursor bodyCur = body.getCursor();
			
			// With addRawMessage the original message sits under message alongside any decoded
			// body. Map and Stream messages always go under message.
			if (addRawMessage) {	
				// Include the original message if requested.
				IDataUtil.put(bodyCur, TYPE_MSG, msg);
			}
				
			// TextMessage
			if (msg instanceof TextMessage) {
				IDataUtil.put(bodyCur, TYPE_STRING, ((TextMessage)msg).getText());
			}
			// ObjectMessage
			else if (msg instanceof ObjectMessage) {
				IDataUtil.put(bodyCur, TYPE_OBJECT, ((ObjectMessage)msg).getObject());
			}
			// MapMessage (requires compound CDS)
			else if (msg instanceof MapMessage) {
				IDataUtil.put(bodyCur, TYPE_MSG, (MapMessage)msg);
			}
			// StreamMessage (requires compound CDS)
			else if (msg instanceof StreamMessage) {
				IDataUtil.put(bodyCur, TYPE_MSG, (StreamMessage)msg);
			}
			// BytesMessage
			else if (msg instanceof BytesMessage) {				
				// A BytesMessage may already have been read, and readBytes continues from the
				// current position. Resetting first makes the whole body come back.
				try{
					// Reset the BytesMessage so its body is read from the start.
					// A failure here is only logged; reading the body is still attempted.
					((BytesMessage)msg).reset();
				}catch (JMSException jmse){
					JournalLogger.logError(
						998,
						134, 
						"Exception occurred while resetting the byte message:: " + JMSUtil.jmsExceptionToString(jmse));
				}
				
				byte[] bytes = new byte[(int)((BytesMessage)msg).getBodyLength()];
				((BytesMessage)msg).readBytes(bytes);
				
				// check if a message coder is specified
				if (msg.propertyExists(CODER_KEY) && 
					msg.getStringProperty(CODER_KEY).equals(CODER_VALUE)) {
					IData data = toIData(bytes);
					IDataUtil.put(bodyCur, TYPE_DATA, data);
				}
				else {
					IDataUtil.put(bodyCur, TYPE_BYTES, bytes);
				}
			}
			else {  
				// Do not put this message in the outgoing MsgDocument again if it has already been added.
				if (!addRawMessage) {
					// Skipped when the raw message was already stored under message above, so the
					// key is not written twice.
					IDataUtil.put(bodyCur, TYPE_MSG, msg);
				}
			}
			IDataUtil.put(outCur, MSG_BODY, body);
			outCur.destroy();
			doc.setData(out);
		}
		catch (JMSException jmse) {
			// JMS errors are logged and then wrapped. A JMSCoderException from toIData passes
			// through without being logged here.
			Server.logError(jmse);
			throw new JMSCoderException(jmse);
		}
		return doc;
	}

	/**
	 * Encode an IData as a byte array.
	 * @param data the IData to be encoded.
	 * @return an byte array representation of the document.
	 * @throws JMSCoderException for serialization/deserialization errors.
	 */
	private byte[] fromIData(IData data) throws JMSCoderException {
		byte[] bytes = null;
		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		// 1024 is only the starting capacity; the stream grows for larger documents.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024); 
		
		try {
			coder.encode(baos, data);
			bytes = baos.toByteArray();
		}
		catch (IOException ioe) {
			throw new JMSCoderException(ioe);
		}
		return bytes;
	}
	
	/**
	 * Decode a byte array as an IData.
	 * @param bytes the byte array to be decoded.
	 * @return an IData representation of the byte array.
	 * @throws JMSCoderException for serialization/deserialization errors.
	 */
	private IData toIData(byte[] bytes) throws JMSCoderException {
		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		try {
			return coder.decodeFromBytes(bytes);
		}
		catch (Exception ex) {
			throw new JMSCoderException(ex);
		}
	}
}
