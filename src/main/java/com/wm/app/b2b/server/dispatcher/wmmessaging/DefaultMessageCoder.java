/*
 * Converts between IData pipelines and messaging events using the binary IData coder, which
 * serializes the whole document, including its "_env" envelope. encode first fills the envelope
 * and the event properties from its arguments and the current invoke state. It then copies the
 * "_properties" entries as typed event properties, serializes the document as the event body and
 * sets the priority attribute from the envelope. decode reverses the serialization, stamps the
 * envelope with the event id and receive time, and wraps the result in a UMMessage with a delivery
 * count and the event description of the document type named by pdtName.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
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
import com.wm.util.ValidationsUtil;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.text.UUID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class DefaultMessageCoder extends MessageCoder {
    /**
     * Package-private, so code outside this package gets instances through MessageCoder's factory
     * methods.
     */
    DefaultMessageCoder() {
    }

    /**
     * Throws MessagingCoderException when the event has no body; any failure in decoding or in the
     * document type lookup is wrapped in a new MessagingCoderException.
     */
    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        UMMessage umMessage = new UMMessage();
        IData data = null;
        byte[] buffer = event.getEventData();
        if (buffer == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "DefaultMessageCoder#decode event data");
        } else {
            try {
                IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
                data = coder.decodeFromBytes(buffer);
                IDataCursor ic = data.getCursor();
                IData envData = IDataUtil.getIData(ic, "_env");
                // Without an "_env" envelope the message gets no id, activation or type, but it is
                // still returned with its document, event, delivery count and description.
                if (envData != null) {
                    ic = envData.getCursor();
                    long eventID = event.getEventID();
                    String activation = IDataUtil.getString(ic, "activation");
                    String uuid = IDataUtil.getString(ic, "uuid");
                    // the envelope uuid replaces the event id as message id
                    umMessage.setMsgID(String.valueOf(eventID));
                    umMessage.setActivationID(activation);
                    umMessage.setType(pdtName);
                    umMessage.setMsgID(uuid);
                    // eventID and recvTime are written into the decoded envelope, so downstream
                    // code reading "_env" sees them; the timestamp is taken as epoch milliseconds
                    // by Date.
                    IDataUtil.put(ic, "eventID", eventID);
                    IDataUtil.put(ic, "recvTime", new Date(event.getTimestamp()));
                }

                // When an envelope exists, ic points at it here, so the envelope's cursor is the
                // one destroyed.
                ic.destroy();
                umMessage.setIData(data);
                umMessage.setMessage(event);
                // A header-less event keeps the UMMessage's default delivery count.
                if (event.getHeader() != null) {
                    umMessage.setDeliveryCount(event.getHeader().getRedeliveredCount());
                }
                umMessage.setEventDescription(this.getEventDescription(pdtName));
                return umMessage;
            } catch (Exception e) {
                throw new MessagingCoderException(e);
            }
        }
    }

    /**
     * msg itself is modified. Envelope properties are added before serialization so that the
     * filled "_env" (uuid, locale, activation and so on) is part of the body bytes. Attributes are
     * applied last and read that completed envelope.
     */
    public nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag) throws MessagingCoderException {
        nEventProperties props = new nEventProperties();
        this.addEnvelopeProperties(msg, msgId, pubId, destId, tag, props);
        this.addCustomProperties(msg, props);

        byte[] byteMsg;
        try {
            byteMsg = this.fromIData(msg);
        } catch (Exception e) {
            throw new MessagingCoderException(e);
        }

        nConsumeEvent evt = new nConsumeEvent(props, byteMsg);
        this.addAttributes(msg, evt);
        return evt;
    }

    /**
     * Uses the same body decoding as decode but returns only the document, without touching the
     * envelope or building a UMMessage.
     */
    public IData decodeToIData(nConsumeEvent event) throws MessagingCoderException {
        IData data = null;
        byte[] buffer = event.getEventData();
        if (buffer == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "DefaultMessageCoder#decode event data");
        } else {
            try {
                IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
                data = coder.decodeFromBytes(buffer);
                return data;
            } catch (Exception e) {
                throw new MessagingCoderException(e);
            }
        }
    }

    /**
     * Serializes into a growable buffer that starts at 1024 bytes; an IOException is rewrapped as
     * a plain Exception, which encode turns into a MessagingCoderException.
     */
    private byte[] fromIData(IData data) throws Exception {
        byte[] b = null;
        IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        try {
            coder.encode(baos, data);
            b = baos.toByteArray();
            return b;
        } catch (IOException ioe) {
            throw new Exception(ioe);
        }
    }

    /**
     * Writes each envelope field both into msg's "_env" (created if absent) and into props, so the
     * fields also travel as event properties. A null or empty msgId is replaced with a generated
     * id.
     */
    private void addEnvelopeProperties(IData msg, String msgId, String pubId, String destId, String tag, nEventProperties props) {
        if (msgId == null || msgId.length() == 0) {
            msgId = UUID.generateFormattedMessage();
        }

        String businessContext = null;
        String activation = null;
        EnvelopeData envelope_data = null;
        IDataCursor msgCr = msg.getCursor();
        IData envelope = (IData)IDataUtil.get(msgCr, "_env");
        if (envelope == null) {
            envelope = IDataFactory.create();
            msgCr.insertAfter("_env", envelope);
        } else {
            // Empty replyTo or activation entries are removed, so an empty activation is treated
            // like a missing one below and can be filled from the invoke state.
            String replyTo = IDataUtil.getString(envelope.getCursor(), "replyTo");
            String inputActivation = IDataUtil.getString(envelope.getCursor(), "activation");
            if (ValidationsUtil.isNullOREmpty(replyTo)) {
                IDataUtil.remove(envelope.getCursor(), "replyTo");
            }

            if (ValidationsUtil.isNullOREmpty(inputActivation)) {
                IDataUtil.remove(envelope.getCursor(), "activation");
            }
        }

        msgCr.destroy();
        IDataCursor eCr = envelope.getCursor();
        InvokeState state = InvokeState.getCurrentState();
        // With an invoke state, the locale comes from the envelope's own "locale" if one is
        // present, otherwise from the state's context, and a neutral context is swapped for a
        // newly built one; without a state, the default context is used.
        if (state != null) {
            if (state.getEnvelopeData() == null) {
                // Envelope data is initialized on the state when it is missing, so the
                // EnvelopeData constructor below receives one.
                state.initializeEnvelopeData();
            }

            envelope_data = new EnvelopeData(state.getEnvelopeData());
            iContext ictx = state.getIContext();
            String tmp = IDataUtil.getString(eCr, "locale");
            if (tmp != null) {
                ictx = new iContext(tmp);
            }

            if (ictx.isNeutral()) {
                ictx = new iContext("");
            }

            IDataUtil.put(eCr, "locale", ictx.toString());
        } else {
            IDataUtil.put(eCr, "locale", iContext.getDefault().toString());
        }

        // An activation already in the envelope wins; only when there is none does the current
        // activation id from the envelope data fill it. Without an invoke state, no
        // businessContext is added.
        activation = IDataUtil.getString(eCr, "activation");
        if (envelope_data != null) {
            envelope_data.updateActivation(activation);
            if (activation == null) {
                activation = envelope_data.getCurrentActivationID();
            }

            businessContext = envelope_data.createBusinessContext(state);
        }

        if (activation != null) {
            IDataUtil.put(eCr, "activation", activation);
            props.put("activation", activation);
        }

        if (businessContext != null) {
            IDataUtil.put(eCr, "businessContext", businessContext);
            props.put("businessContext", businessContext);
        }

        if (msgId != null) {
            IDataUtil.put(eCr, "uuid", msgId);
            props.put("uuid", msgId);
        }

        if (pubId != null) {
            IDataUtil.put(eCr, "pubId", pubId);
            props.put("pubId", pubId);
        }

        if (destId != null) {
            IDataUtil.put(eCr, "destId", destId);
            props.put("destId", destId);
        }

        // The tag is stored as an int. A non-numeric tag such as "abc" is logged and left out of
        // both the envelope and the properties, and the encode still succeeds.
        if (tag != null) {
            try {
                int tagAsInt = Integer.valueOf(tag);
                IDataUtil.put(eCr, "tag", tagAsInt);
                props.put("tag", tagAsInt);
            } catch (Throwable nfe) {
                Server.logError(nfe);
            }
        }

        eCr.destroy();
    }

    /**
     * Copies each "_properties" entry into props and keeps its Java type; values of other types,
     * such as Date or nested IData, are skipped without notice.
     */
    private void addCustomProperties(IData msg, nEventProperties props) {
        IDataCursor ic = msg.getCursor();
        IData properties = IDataUtil.getIData(ic, "_properties");
        if (properties != null) {
            ic = properties.getCursor();

            while(ic.next()) {
                String key = ic.getKey();
                Object value = ic.getValue();
                if (value instanceof String) {
                    props.put(key, (String)value);
                } else if (value instanceof Integer) {
                    props.put(key, ((Integer)value).intValue());
                } else if (value instanceof Long) {
                    props.put(key, ((Long)value).longValue());
                } else if (value instanceof Boolean) {
                    props.put(key, ((Boolean)value).booleanValue());
                } else if (value instanceof Double) {
                    props.put(key, ((Double)value).doubleValue());
                } else if (value instanceof Float) {
                    props.put(key, ((Float)value).floatValue());
                } else if (value instanceof Character) {
                    props.put(key, ((Character)value).charValue());
                } else if (value instanceof Short) {
                    props.put(key, ((Short)value).shortValue());
                } else if (value instanceof byte[]) {
                    props.put(key, (byte[])value);
                } else if (value instanceof Byte) {
                    props.put(key, ((Byte)value).byteValue());
                }
            }
        }

    }

    /**
     * Only a numeric "priority" from 0 to 9 sets the event priority: "7" sets 7, while "12" or
     * "high" are ignored without error.
     */
    private void addAttributes(IData msg, nConsumeEvent evt) {
        IDataCursor cr = msg.getCursor();
        IData envelope = (IData)IDataUtil.get(cr, "_env");
        if (envelope != null) {
            IDataCursor envCr = envelope.getCursor();
            String priorityStr = IDataUtil.getString(envCr, "priority");
            if (priorityStr != null) {
                try {
                    int priority = Integer.valueOf(priorityStr);
                    if (priority >= 0 && priority <= 9) {
                        evt.getAttributes().setPriority((byte)priority);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        cr.destroy();
    }

    /**
     * Resolves pdtName in the current namespace and casts the node to NSRecord, so the name must
     * refer to a record node; a null name throws MessagingCoderException.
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
}
