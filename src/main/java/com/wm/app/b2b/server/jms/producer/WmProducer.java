package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Sends a large message as a stream: the content is read from an input stream and sent in chunks,
 * each a bytes message that carries the stream id, its position and whether it is the last one,
 * so that a receiver can put the content together again in order.
 */
public class WmProducer {

    public static final String STREAM_ID = "JMS_WMStreamID";
    public static final String STREAM_SEQNO = "JMS_WMStreamSeqno";
    public static final String STREAM_LAST = "JMS_WMStreamLast";

    /**
     * The default is 65536 bytes. A 150000-byte stream goes out as chunks of 65536, 65536 and
     * 18928 bytes, with seqno 0, 1 and 2.
     */
    private static final int CHUNK_SIZE = Config.getPositiveIntProperty(64 * 1024, "watt.server.jms.producer.streamChunkSize");

    private final ConnectionAlias _alias;
    private final Destination _destination;
    private final Session _session;

    public WmProducer(ConnectionAlias alias, Destination destination, Session session) {
        _alias = alias;
        _destination = destination;
        _session = session;
    }

    /** Sends the whole stream to the destination; the session is client acknowledged. */
    public void send(InputStream in, Destination destination) throws JMSSubsystemException {
        // A null destination falls back to the one given to the constructor.
        Destination dest = destination != null ? destination : _destination;
        MessageProducer producer = null;
        try {
            producer = _session.createProducer(dest);
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            // A new id for each call keeps the chunks of different streams apart.
            String streamId = UUID.randomUUID().toString();
            byte[] buf = new byte[CHUNK_SIZE];
            int seq = 0;
            int n = fill(in, buf);
            while (true) {
                byte[] next = new byte[CHUNK_SIZE];
                // The next chunk is read before the current one is sent, so the current one can be
                // marked last. A short fill means the stream has ended, so nothing more is read
                // (-1). When the stream ends exactly on a chunk boundary, the read-ahead returns 0
                // and the last full chunk carries the last flag. No empty message follows it.
                int m = n < buf.length ? -1 : fill(in, next);
                BytesMessage msg = _session.createBytesMessage();
                msg.setStringProperty(STREAM_ID, streamId);
                msg.setIntProperty(STREAM_SEQNO, seq++);
                boolean last = m <= 0;
                msg.setBooleanProperty(STREAM_LAST, last);
                // An empty stream still sends one message with no body, seqno 0, marked last.
                if (n > 0) {
                    msg.writeBytes(buf, 0, n);
                }
                producer.send(msg);
                if (last) {
                    break;
                }
                buf = next;
                n = m;
            }
        } catch (JMSException e) {
            throw new JMSSubsystemException(e);
        } catch (IOException e) {
            throw new JMSSubsystemException(e);
        } finally {
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                    // closing failed; the session is closed by the caller
                }
            }
        }
    }

    /** Reads until the buffer is full or the stream ends; the number of bytes read. */
    private static int fill(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        // Read may return fewer bytes than asked for, so the loop goes on until the buffer is
        // full. Fewer than buf.length bytes means the stream has ended.
        while (total < buf.length) {
            int r = in.read(buf, total, buf.length - total);
            if (r < 0) {
                break;
            }
            total += r;
        }
        return total;
    }

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }
}
