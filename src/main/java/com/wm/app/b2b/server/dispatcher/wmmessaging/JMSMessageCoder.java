/*
 * Decodes incoming messaging events into a JMS-style IData document with "properties", "header"
 * and "body" sub-documents and wraps it in a UMMessage. Every event body is read as text. Event
 * properties are copied unchanged and also supply the message id and activation. Header fields are
 * mapped to JMS-named keys, with defaults when the event has no header.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.foundation.base.fObjectIds;
import com.pcbsys.nirvana.base.nHeader;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.pcbsys.nirvana.client.nEventPropertiesIterator;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

public class JMSMessageCoder extends MessageCoder {
    /**
     * Byte codes for the JMS message kinds; decode's fixed type 5 matches TextMessageType.
     */
    final static String JMS_Msg_Type_str = "JMSMsgType";
    final static byte BaseMessageType = 0;
    final static byte MapMessageType = 1;
    final static byte BytesMessageType = 2;
    final static byte ObjectMessageType = 3;
    final static byte StreamMessageType = 4;
    final static byte TextMessageType = 5;
    /**
     * Public key names and body-kind names; decode writes its body through the literal "string",
     * which matches TYPE_STRING.
     */
    public static final String CODER_KEY = "$coderType";
    public static final String CODER_VALUE = "idata_bytes";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_OBJECT = "object";
    public static final String TYPE_MAP = "map";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_DATA = "data";
    public static final String TYPE_BYTES = "bytes";
    public static final String TYPE_MSG = "message";
    /**
     * Private names of properties and document keys; decode spells these as literals, so editing
     * the constants does not change its output.
     */
    private static final String PROP_UUID = "uuid";
    private static final String PROP_ACTIVATION = "activation";
    private static final String MSG_HEADER = "header";
    private static final String MSG_PROPERTIES = "properties";
    private static final String MSG_BODY = "body";

    public JMSMessageCoder() {
    }

    /**
     * Throws MessagingCoderException when the event has no body; errors during conversion,
     * including the document type lookup, are wrapped in a new MessagingCoderException.
     */
    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        UMMessage umMessage = new UMMessage();
        byte[] buffer = event.getEventData();
        if (buffer == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "JMSMessageCoder#decode event data");
        } else {
            // every event is decoded as a text message
            int msgType = 5;
            nHeader header = event.getHeader();
            nEventProperties props = event.getProperties();
            if (buffer != null) {
                switch (msgType) {
                    case 5:
                        String uuid = null;
                        String activationID = null;

                        try {
                            // The whole body becomes one string, decoded with the charset named by
                            // fObjectIds.sc_StringEncoding.
                            String myString = new String(buffer, fObjectIds.sc_StringEncoding);
                            IData out = IDataFactory.create();
                            IDataCursor outCur = out.getCursor();
                            IData properties = IDataFactory.create();
                            IDataCursor propCur = properties.getCursor();
                            // Each non-null key is copied with its value unchanged; the uuid and
                            // activation values are also captured through String.valueOf, so a
                            // non-string value such as 42 becomes "42".
                            if (props != null) {
                                nEventPropertiesIterator pit = props.getKeyIterator();

                                while(pit.hasNext()) {
                                    Object key = pit.next();
                                    if (key != null) {
                                        Object value = props.get(key);
                                        IDataUtil.put(propCur, key.toString(), value);
                                        if (key.equals("uuid")) {
                                            uuid = String.valueOf(value);
                                        } else if (key.equals("activation")) {
                                            activationID = String.valueOf(value);
                                        }
                                    }
                                }
                            }

                            IDataUtil.put(outCur, "properties", properties);
                            // A missing or empty uuid property falls back to the event id, so
                            // event id 1001 gives the message id "1001".
                            if (uuid != null && uuid.length() >= 1) {
                                umMessage.setMsgID(String.valueOf(uuid));
                            } else {
                                long eventID = event.getEventID();
                                umMessage.setMsgID(String.valueOf(eventID));
                            }

                            // Activation is set only when it is non-empty; otherwise the UMMessage
                            // keeps its default.
                            if (activationID != null && activationID.length() > 0) {
                                umMessage.setActivationID(activationID);
                            }

                            IData dataheader = IDataFactory.create();
                            IDataCursor headCur = dataheader.getCursor();
                            // Defaults apply when the event has no header: empty strings, delivery
                            // mode 1, priority 4, not redelivered, and zero timestamp and
                            // expiration. JMSType stays empty even when a header exists.
                            String JMSMessageID = "";
                            String JMSType = "";
                            String JMSCorrelationID = "";
                            int JMSDeliveryMode = 1;
                            String JMSDestination = "";
                            int JMSPriority = 4;
                            boolean JMSRedelivered = false;
                            String JMSReplyTo = "";
                            long JMSTimestamp = 0L;
                            long JMSExpiration = 0L;
                            if (header != null) {
                                JMSMessageID = byteArrayToString(header.getMessageId());
                                JMSCorrelationID = byteArrayToString(header.getCorrelationId());
                                JMSDeliveryMode = header.getDeliveryMode();
                                JMSExpiration = header.getExpiration();
                                JMSDestination = byteArrayToString(header.getDestination());
                                JMSPriority = header.getPriority();
                                // Derived from the count: a count of 2 gives true, and 0 gives
                                // false.
                                JMSRedelivered = header.getRedeliveredCount() > 0;
                                JMSReplyTo = byteArrayToString(header.getReplyToName());
                                JMSTimestamp = header.getTimestamp();
                            }

                            IDataUtil.put(headCur, "JMSMessageID", JMSMessageID);
                            IDataUtil.put(headCur, "JMSCorrelationID", JMSCorrelationID);
                            IDataUtil.put(headCur, "JMSDeliveryMode", JMSDeliveryMode);
                            IDataUtil.put(headCur, "JMSDestination", JMSDestination);
                            IDataUtil.put(headCur, "JMSExpiration", JMSExpiration);
                            IDataUtil.put(headCur, "JMSPriority", JMSPriority);
                            IDataUtil.put(headCur, "JMSRedelivered", JMSRedelivered);
                            IDataUtil.put(headCur, "JMSReplyTo", JMSReplyTo);
                            IDataUtil.put(headCur, "JMSTimestamp", JMSTimestamp);
                            IDataUtil.put(headCur, "JMSType", JMSType);
                            IDataUtil.put(outCur, "header", dataheader);
                            IData body = IDataFactory.create();
                            IDataCursor bodyCur = body.getCursor();
                            IDataUtil.put(bodyCur, "string", myString);
                            IDataUtil.put(outCur, "body", body);
                            outCur.destroy();
                            umMessage.setIData(out);
                            umMessage.setMessage(event);
                            // A header-less event gets a delivery count of zero, in line with the
                            // defaults above for a missing header.
                            umMessage.setDeliveryCount(header != null ? header.getRedeliveredCount() : 0);
                            // The lookup runs inside the try, so a null pdtName fails the decode
                            // with a wrapped exception.
                            umMessage.setEventDescription(this.getEventDescription(pdtName));
                            umMessage.setType(pdtName);
                            break;
                        } catch (Exception e) {
                            throw new MessagingCoderException(e);
                        }
                }
            }

            return umMessage;
        }
    }

    /**
     * Header bytes are converted with the platform default charset, unlike the body; null yields
     * an empty string.
     */
    private String byteArrayToString(byte[] b) {
        String s = "";
        if (b != null) {
            s = new String(b);
        }

        return s;
    }

    /**
     * Resolves pdtName in the current namespace and returns the event description of the node cast
     * to NSRecord; a null name throws.
     */
    private EventDescription getEventDescription(String pdtName) throws MessagingCoderException {
        EventDescription eventDesc = null;
        if (pdtName == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DefaultMessageCoder#decode event data#unable to construct EventDescription as pdtName is null " + pdtName);
        } else {
            NSName pdt = NSName.create(pdtName);
            NSNode node = Namespace.current().getNode(pdt);
            eventDesc = ((NSRecord) node).getEventDescription();
            return eventDesc;
        }
    }

    public nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag) throws MessagingCoderException {
        return null;
    }
}
