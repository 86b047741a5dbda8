package com.webmethods.jms.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

/**
 * Stand-in for the JMS provider's message stream: the bodies of a consumer's messages one after
 * another (bytes as they are, text as UTF-8). available() takes a waiting message without
 * blocking; read waits up to the read timeout for one and ends the stream when none comes.
 */
public class WmJMSInputStream extends InputStream {

    private final MessageConsumer consumer;
    private byte[] current = new byte[0];
    private int pos;
    private int readTimeout;

    WmJMSInputStream(MessageConsumer consumer) {
        this.consumer = consumer;
    }

    /** Milliseconds read waits for a message; 0 means without limit. */
    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    private boolean fill(long wait) throws IOException {
        while (pos >= current.length) {
            Message m;
            try {
                m = wait < 0 ? consumer.receiveNoWait() : consumer.receive(wait);
                if (m == null) {
                    return false;
                }
                current = body(m);
                pos = 0;
            } catch (JMSException e) {
                throw new IOException(e);
            }
        }
        return true;
    }

    private static byte[] body(Message m) throws JMSException {
        if (m instanceof BytesMessage) {
            BytesMessage b = (BytesMessage) m;
            byte[] data = new byte[(int) b.getBodyLength()];
            b.readBytes(data);
            return data;
        }
        if (m instanceof TextMessage) {
            String t = ((TextMessage) m).getText();
            return t == null ? new byte[0] : t.getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    @Override
    public synchronized int available() throws IOException {
        fill(-1);
        return current.length - pos;
    }

    @Override
    public synchronized int read() throws IOException {
        if (!fill(readTimeout)) {
            return -1;
        }
        return current[pos++] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill(readTimeout)) {
            return -1;
        }
        int n = Math.min(len, current.length - pos);
        System.arraycopy(current, pos, b, off, n);
        pos += n;
        return n;
    }
}
