package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMMessage;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSRecord;
import com.wm.util.UUID;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Codes documents of protobuf document types as protobuf events. A document is written in the
 * protobuf wire format as a message of repeated entries (field 1), each entry holding the key
 * (field 1) and one value: a string (2), a nested document (3), a string list (4) or a document
 * list (5, repeated nested documents). Other values are written as their string form.
 */
public class ProtobufMessageCoder extends MessageCoder {

    /**
     * Length-delimited wire type. Every field is written with it and readLen rejects any other, so
     * a varint or fixed-size field makes decoding fail.
     */
    private static final int WT_LEN = 2;

    private final NSRecord _record;

    public ProtobufMessageCoder() {
        this(null);
    }

    public ProtobufMessageCoder(NSRecord record) {
        _record = record;
    }

    /**
     * Adds or fills the _env document inside msg itself, so afterwards the caller's document holds
     * the uuid, pubId, destId, type and tag. An empty msgId counts as absent, and a new uuid is
     * generated.
     */
    public nConsumeEvent encode(IData msg, String msgId, String pubId, String destId, String tag) throws MessagingCoderException {
        if (msg == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "ProtobufMessageCoder#encode msg");
        }
        nEventProperties props = new nEventProperties();
        IDataCursor c = msg.getCursor();
        IData env = IDataUtil.getIData(c, "_env");
        if (env == null) {
            env = IDataFactory.create();
            IDataUtil.put(c, "_env", env);
        }
        c.destroy();
        IDataCursor ec = env.getCursor();
        String uuid = (msgId == null || msgId.length() == 0) ? UUID.generateFormattedMessage() : msgId;
        IDataUtil.put(ec, "uuid", uuid);
        if (pubId != null) IDataUtil.put(ec, "pubId", pubId);
        if (destId != null) IDataUtil.put(ec, "destId", destId);
        if (_record != null) IDataUtil.put(ec, "type", _record.getNSName().getFullName());
        if (tag != null) {
            IDataUtil.put(ec, "tag", tag);
            try {
                // Only a tag that parses as an int also becomes the event property, which
                // RequestReplyHandler reads before the envelope; "42" becomes property 42.
                props.put("tag", Integer.parseInt(tag));
            } catch (NumberFormatException e) {
                // a tag that is no number travels only in the envelope
            }
        }
        ec.destroy();
        props.put("uuid", uuid);
        // The body is coded only after the envelope is filled, so the envelope travels inside the
        // bytes.
        return new nProtobufEvent(props, toBytes(msg));
    }

    public UMMessage decode(nConsumeEvent event, String pdtName) throws MessagingCoderException {
        byte[] buffer = event.getEventData();
        if (buffer == null) {
            throw new MessagingCoderException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "ProtobufMessageCoder#decode event data");
        }
        IData data = fromBytes(buffer);
        UMMessage um = new UMMessage();
        // The event ID serves as the message ID only until an envelope uuid overrides it.
        um.setMsgID(String.valueOf(event.getEventID()));
        IDataCursor c = data.getCursor();
        IData env = IDataUtil.getIData(c, "_env");
        c.destroy();
        if (env != null) {
            IDataCursor ec = env.getCursor();
            String uuid = IDataUtil.getString(ec, "uuid");
            if (uuid != null) um.setMsgID(uuid);
            um.setActivationID(IDataUtil.getString(ec, "activation"));
            // eventID and recvTime go into the decoded envelope, not the event; a document without
            // _env gets neither.
            IDataUtil.put(ec, "eventID", event.getEventID());
            IDataUtil.put(ec, "recvTime", new Date(event.getTimestamp()));
            ec.destroy();
        }
        um.setType(pdtName);
        um.setIData(data);
        um.setMessage(event);
        if (event.getHeader() != null) {
            um.setDeliveryCount(event.getHeader().getRedeliveredCount());
        }
        return um;
    }

    // ------------------------------------------------------------------ wire format

    static byte[] toBytes(IData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            // Each key/value pair becomes one field-1 entry; a key that occurs twice is written
            // twice.
            byte[] entry = entry(c.getKey(), c.getValue());
            writeLen(out, 1, entry);
        }
        c.destroy();
        return out.toByteArray();
    }

    private static byte[] entry(String key, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLen(out, 1, key.getBytes(StandardCharsets.UTF_8));
        // A null value writes only the key, which decodes back to that key with a null value.
        if (value instanceof IData) {
            writeLen(out, 3, toBytes((IData) value));
        } else if (value instanceof IData[]) {
            IData[] docs = (IData[]) value;
            for (int i = 0; i < docs.length; i++) {
                // A null document is written as an empty one and comes back as an empty IData, not
                // null.
                writeLen(out, 5, docs[i] == null ? new byte[0] : toBytes(docs[i]));
            }
            if (docs.length == 0) {
                // With no field-5 entries the list would decode to null, so field 6 marks an empty
                // document list.
                writeLen(out, 6, new byte[0]);
            }
        } else if (value instanceof String[]) {
            String[] list = (String[]) value;
            ByteArrayOutputStream l = new ByteArrayOutputStream();
            for (int i = 0; i < list.length; i++) {
                // A null string comes back as an empty string. An empty list still writes field 4
                // with length 0 and decodes to an empty array.
                writeLen(l, 1, list[i] == null ? new byte[0] : list[i].getBytes(StandardCharsets.UTF_8));
            }
            writeLen(out, 4, l.toByteArray());
        } else if (value != null) {
            // Numbers, dates and other objects come back as their string form, so their type is
            // lost.
            writeLen(out, 2, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void writeLen(ByteArrayOutputStream out, int field, byte[] bytes) {
        // The tag is the field number times 8 plus the wire type: field 1 gives 0x0A, field 5
        // gives 0x2A.
        writeVarint(out, (field << 3) | WT_LEN);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeVarint(ByteArrayOutputStream out, long v) {
        // Seven bits per byte, lowest first, with the high bit set while more bytes follow: 300 is
        // written as 0xAC 0x02.
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static IData fromBytes(byte[] b) throws MessagingCoderException {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        int[] pos = { 0 };
        while (pos[0] < b.length) {
            int tag = (int) readVarint(b, pos);
            byte[] entry = readLen(b, pos, tag);
            // Outer fields other than 1 are skipped, but they must still be length-delimited or
            // readLen throws.
            if ((tag >>> 3) != 1) {
                continue;
            }
            String key = null;
            Object value = null;
            List<IData> docs = null;
            int[] p = { 0 };
            while (p[0] < entry.length) {
                int t = (int) readVarint(entry, p);
                byte[] v = readLen(entry, p, t);
                switch (t >>> 3) {
                    // If a key, string, document or string list field repeats within an entry, the
                    // last one read is kept.
                    case 1: key = new String(v, StandardCharsets.UTF_8); break;
                    case 2: value = new String(v, StandardCharsets.UTF_8); break;
                    case 3: value = fromBytes(v); break;
                    case 4: value = strings(v); break;
                    case 5:
                        if (docs == null) docs = new ArrayList<IData>();
                        docs.add(fromBytes(v));
                        break;
                    case 6: value = new IData[0]; break;
                    default: break;
                }
            }
            // Field-5 documents replace any other value read for the same entry.
            if (docs != null) {
                value = docs.toArray(new IData[docs.size()]);
            }
            // An entry without a key is dropped.
            if (key != null) {
                c.insertAfter(key, value);
            }
        }
        c.destroy();
        return data;
    }

    private static String[] strings(byte[] b) throws MessagingCoderException {
        List<String> list = new ArrayList<String>();
        int[] p = { 0 };
        while (p[0] < b.length) {
            // Only the wire type of each item is checked; its field number is ignored.
            int t = (int) readVarint(b, p);
            list.add(new String(readLen(b, p, t), StandardCharsets.UTF_8));
        }
        return list.toArray(new String[list.size()]);
    }

    private static long readVarint(byte[] b, int[] pos) throws MessagingCoderException {
        long v = 0;
        int shift = 0;
        while (true) {
            // Data that ends mid-varint throws. The shift limit stops a varint after 10 bytes.
            if (pos[0] >= b.length || shift > 63) {
                throw new MessagingCoderException(MessagingBundle.INVALID_PARAMETER, new String[] { "protobuf event", "truncated" });
            }
            int x = b[pos[0]++] & 0xFF;
            v |= (long) (x & 0x7F) << shift;
            if ((x & 0x80) == 0) {
                return v;
            }
            shift += 7;
        }
    }

    private static byte[] readLen(byte[] b, int[] pos, int tag) throws MessagingCoderException {
        if ((tag & 7) != WT_LEN) {
            throw new MessagingCoderException(MessagingBundle.INVALID_PARAMETER, new String[] { "protobuf wire type", String.valueOf(tag & 7) });
        }
        // A length beyond int range can turn negative in the cast and is then rejected below.
        int len = (int) readVarint(b, pos);
        if (len < 0 || pos[0] + len > b.length) {
            throw new MessagingCoderException(MessagingBundle.INVALID_PARAMETER, new String[] { "protobuf event", "truncated" });
        }
        byte[] out = new byte[len];
        System.arraycopy(b, pos[0], out, 0, len);
        pos[0] += len;
        return out;
    }
}
