package com.webmethods.lwq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Stand-in for the local queue library's ExplicitAckQueue: a queue of a QueueStore whose removed
 * messages stay stored until acknowledge, or go back to the head of the queue on recover. Each
 * stored message is a file "<sequence>.msg" in the queue's folder; on open the files are read
 * back in sequence order, so what was not acknowledged before a restart is delivered again.
 */
public class ExplicitAckQueue {

    private final QueueStore store;
    private final String name;
    private final File dir;
    private final QueueBehavior behavior;
    private final LinkedList<Message> waiting = new LinkedList<Message>();
    private final LinkedList<Message> unacked = new LinkedList<Message>();
    private long nextSeq = 1;
    private long maximumSize = Long.MAX_VALUE;
    private boolean suspended;
    private boolean closed;

    ExplicitAckQueue(QueueStore store, String name, File dir, QueueBehavior behavior) throws LwqException {
        this.store = store;
        this.name = name;
        this.dir = dir;
        this.behavior = behavior;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".msg"));
        if (files == null) {
            files = new File[0];
        }
        ArrayList<Message> stored = new ArrayList<Message>();
        for (File f : files) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
                stored.add(Message.read(in));
            } catch (IOException ioe) {
                throw new LwqException("Cannot read message file " + f, ioe);
            }
        }
        stored.sort((a, b) -> Long.compare(a.seq, b.seq));
        for (Message m : stored) {
            waiting.add(m);
            nextSeq = Math.max(nextSeq, m.seq + 1);
        }
    }

    public String getQueueId() {
        return name;
    }

    public Message createMessage() {
        return new Message();
    }

    public synchronized void setMaximumSize(long size) {
        maximumSize = size;
    }

    /** Messages in the queue, counting those removed but not yet acknowledged. */
    public synchronized long getNumberOfMessages() throws LwqException {
        if (closed) {
            throw new LwqException("Queue " + name + " is closed");
        }
        return waiting.size() + unacked.size();
    }

    public void insert(Message message) throws LwqException {
        insert(new Message[] { message }, store.storageType, 4, 0L);
    }

    public void insert(Message[] messages) throws LwqException {
        insert(messages, store.storageType, 4, 0L);
    }

    public void insert(Message message, Message.StorageType storageType, int priority, long timeToLive)
            throws LwqException {
        insert(new Message[] { message }, storageType, priority, timeToLive);
    }

    /**
     * Stores all the messages or none: fails when they would take the queue past its maximum
     * size. A time to live above 0 (milliseconds) makes a message expire.
     */
    public synchronized void insert(Message[] messages, Message.StorageType storageType, int priority,
                                    long timeToLive) throws LwqException {
        check();
        if (waiting.size() + unacked.size() + messages.length > maximumSize) {
            throw new LwqException("Queue " + name + " is full (" + maximumSize + " messages)");
        }
        long now = System.currentTimeMillis();
        for (Message m : messages) {
            m.seq = nextSeq++;
            m.priority = priority;
            m.expiry = timeToLive > 0 ? now + timeToLive : 0;
            if (storageType != Message.StorageType.Volatile) {
                write(m);
            }
        }
        for (Message m : messages) {
            waiting.add(behavior.insertPosition(waiting, m), m);
        }
        notifyAll();
    }

    /** The head of the queue without removing it, or null. */
    public synchronized Message peek() throws LwqException {
        check();
        dropExpired();
        return waiting.isEmpty() ? null : waiting.getFirst();
    }

    public Message remove(int milliseconds) throws LwqException, InterruptedException {
        return remove((long) milliseconds);
    }

    /**
     * Takes the head, waiting up to the given time (0 = not at all, negative = until a message
     * comes); null when none came. The message stays stored until acknowledge.
     */
    public synchronized Message remove(long milliseconds) throws LwqException, InterruptedException {
        Message[] m = remove(1, milliseconds);
        return m.length == 0 ? null : m[0];
    }

    public Message[] remove(int max, int milliseconds) throws LwqException, InterruptedException {
        return remove(max, (long) milliseconds);
    }

    /** Takes up to max messages, waiting as remove(long) does for the first; empty when none came. */
    public synchronized Message[] remove(int max, long milliseconds) throws LwqException, InterruptedException {
        long deadline = milliseconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + milliseconds;
        while (true) {
            check();
            dropExpired();
            if (!waiting.isEmpty()) {
                break;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                return new Message[0];
            }
            wait(wait);
        }
        int n = Math.min(Math.max(max, 1), waiting.size());
        Message[] out = new Message[n];
        for (int i = 0; i < n; i++) {
            Message m = waiting.removeFirst();
            m.deliveryCount++;
            unacked.add(m);
            out[i] = m;
        }
        return out;
    }

    /** Deletes every message removed since the last acknowledge or recover. */
    public synchronized void acknowledge() throws LwqException {
        check();
        for (Message m : unacked) {
            delete(m);
        }
        unacked.clear();
    }

    /** Puts every message removed since the last acknowledge back at the head, in order. */
    public synchronized void recover() throws LwqException {
        check();
        while (!unacked.isEmpty()) {
            waiting.addFirst(unacked.removeLast());
        }
        notifyAll();
    }

    /** Deletes all messages of the queue. */
    public synchronized void clear() throws LwqException {
        check();
        for (Message m : waiting) {
            delete(m);
        }
        for (Message m : unacked) {
            delete(m);
        }
        waiting.clear();
        unacked.clear();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
        notifyAll();
    }

    private void check() throws LwqException {
        if (closed) {
            throw new LwqException("Queue " + name + " is closed");
        }
        if (suspended) {
            throw new LwqException("Queue " + name + " is suspended");
        }
    }

    private void dropExpired() throws LwqException {
        long now = System.currentTimeMillis();
        for (Message m : new ArrayList<Message>(waiting)) {
            if (m.isExpired(now)) {
                waiting.remove(m);
                delete(m);
            }
        }
    }

    private File file(Message m) {
        return new File(dir, m.seq + ".msg");
    }

    private void write(Message m) throws LwqException {
        File f = file(m);
        try (FileOutputStream fos = new FileOutputStream(f);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos))) {
            m.write(out);
            out.flush();
            fos.getFD().sync();
        } catch (IOException ioe) {
            throw new LwqException("Cannot store message in queue " + name, ioe);
        }
    }

    private void delete(Message m) throws LwqException {
        File f = file(m);
        if (f.exists() && !f.delete()) {
            throw new LwqException("Cannot delete message file " + f);
        }
    }
}
