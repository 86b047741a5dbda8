package com.pcbsys.nirvana.nJMS;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Stand-in for the messaging client library's JMS text message; the realm event body is the text
 * in UTF-8.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage {

    private static final long serialVersionUID = 1L;

    private String text;

    @Override
    int messageType() {
        return 5;
    }

    public void setText(String text) throws JMSException {
        checkBodyWritable();
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    byte[] bodyBytes() {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    void bodyFromBytes(byte[] data) {
        text = new String(data, StandardCharsets.UTF_8);
    }

    @Override
    Object bodyObject() {
        return text;
    }

    @Override
    public void clearBody() throws JMSException {
        super.clearBody();
        text = null;
    }
}
