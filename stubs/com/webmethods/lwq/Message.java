package com.webmethods.lwq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the local queue library's Message: a body of bytes with an application message id,
 * stored in a queue with a priority and an expiry, and counting how often it was handed out.
 */
public class Message {

    /** How a message is stored: Guaranteed is written to disk and synced before insert returns. */
    public enum StorageType {
        Guaranteed,
        Volatile
    }

    private byte[] body;
    private String appMsgId;
    int deliveryCount;
    int priority;
    long expiry;
    long seq = -1;

    Message() {
    }

    public Object getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getAppMsgId() {
        return appMsgId;
    }

    public void setAppMsgId(String id) {
        this.appMsgId = id;
    }

    /** Times the message was handed out by remove, counting this one. */
    public int getDeliveryCount() {
        return deliveryCount;
    }

    boolean isExpired(long now) {
        return expiry > 0 && now >= expiry;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeLong(seq);
        out.writeInt(deliveryCount);
        out.writeInt(priority);
        out.writeLong(expiry);
        out.writeBoolean(appMsgId != null);
        if (appMsgId != null) {
            out.writeUTF(appMsgId);
        }
        out.writeInt(body == null ? -1 : body.length);
        if (body != null) {
            out.write(body);
        }
    }

    static Message read(DataInputStream in) throws IOException {
        Message m = new Message();
        m.seq = in.readLong();
        m.deliveryCount = in.readInt();
        m.priority = in.readInt();
        m.expiry = in.readLong();
        if (in.readBoolean()) {
            m.appMsgId = in.readUTF();
        }
        int len = in.readInt();
        if (len >= 0) {
            m.body = new byte[len];
            in.readFully(m.body);
        }
        return m;
    }
}
