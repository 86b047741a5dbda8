package com.pcbsys.nirvana.nJMS;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;

import com.pcbsys.nirvana.base.nHeader;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.pcbsys.nirvana.client.nEventPropertiesIterator;

/**
 * Stand-in helper: turns JMS messages into realm events and back. The event body is the message
 * body (UTF-8 text for text messages), the properties become event properties and the JMS
 * headers go in the event header, whose message type tells the message kind.
 */
final class Codec {

    private Codec() {
    }

    private static byte[] bytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static nConsumeEvent encode(MessageImpl m) throws JMSException {
        nEventProperties props = new nEventProperties();
        for (Map.Entry<String, Object> e : m.properties().entrySet()) {
            Object v = e.getValue();
            String k = e.getKey();
            if (v instanceof String) {
                props.put(k, (String) v);
            } else if (v instanceof Boolean) {
                props.put(k, ((Boolean) v).booleanValue());
            } else if (v instanceof Byte) {
                props.put(k, ((Byte) v).byteValue());
            } else if (v instanceof Short) {
                props.put(k, ((Short) v).shortValue());
            } else if (v instanceof Integer) {
                props.put(k, ((Integer) v).intValue());
            } else if (v instanceof Long) {
                props.put(k, ((Long) v).longValue());
            } else if (v instanceof Float) {
                props.put(k, ((Float) v).floatValue());
            } else if (v instanceof Double) {
                props.put(k, ((Double) v).doubleValue());
            } else if (v instanceof Character) {
                props.put(k, ((Character) v).charValue());
            }
        }
        nConsumeEvent e = new nConsumeEvent(props, m.bodyBytes());
        nHeader h = e.getHeader();
        h.setMessageId(bytes(m.messageId));
        h.setCorrelationId(bytes(m.correlationId));
        h.setDeliveryMode(m.deliveryMode);
        h.setExpiration(m.expiration);
        h.setPriority(m.priority);
        h.setTimestamp(m.timestamp);
        h.setMessageType(m.messageType());
        if (m.destination instanceof DestinationImpl) {
            h.setDestination(bytes(((DestinationImpl) m.destination).name));
        }
        if (m.replyTo instanceof DestinationImpl) {
            h.setReplyToName(bytes(((DestinationImpl) m.replyTo).name));
            h.setReplyToQueue(((DestinationImpl) m.replyTo).isQueue());
        }
        e.setPersistant(m.deliveryMode == DeliveryMode.PERSISTENT);
        if (m.expiration > 0) {
            e.setTTL(Math.max(1, m.expiration - System.currentTimeMillis()));
        }
        return e;
    }

    static MessageImpl decode(nConsumeEvent e, DestinationImpl destination, ConnectionImpl connection)
            throws JMSException {
        nHeader h = e.getHeader();
        int type = h.getMessageType();
        MessageImpl m = connection.newMessage(type >= 1 && type <= 6 ? type : 5);
        m.bodyFromBytes(e.getEventData() == null ? new byte[0] : e.getEventData());
        m.messageId = string(h.getMessageId());
        m.correlationId = string(h.getCorrelationId());
        m.deliveryMode = h.getDeliveryMode() == 0 ? (e.isPersistant() ? DeliveryMode.PERSISTENT
                : DeliveryMode.NON_PERSISTENT) : h.getDeliveryMode();
        m.expiration = h.getExpiration();
        m.priority = h.getPriority();
        m.timestamp = h.getTimestamp();
        m.redelivered = h.getRedeliveredCount() > 0;
        m.destination = destination;
        String replyTo = string(h.getReplyToName());
        if (replyTo != null) {
            m.replyTo = h.isReplyToQueue() ? connection.newQueue(replyTo) : connection.newTopic(replyTo);
        }
        nEventProperties props = e.getProperties();
        if (props != null) {
            nEventPropertiesIterator it = props.getKeyIterator();
            while (it.hasNext()) {
                Object k = it.next();
                m.properties.put(k.toString(), props.get(k));
            }
        }
        m.properties.put("JMSXDeliveryCount", h.getRedeliveredCount() + 1);
        return m;
    }
}
