package com.webmethods.lwq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the local queue library's QueueStore: a folder of named queues. Each queue is a
 * sub folder (its name URL-encoded) holding a "behavior" file with the class name of its
 * QueueBehavior and one file per stored message, so queues and their messages survive a restart.
 */
public class QueueStore {

    private final String id;
    private final File dir;
    final Message.StorageType storageType;
    private final Map<String, ExplicitAckQueue> open = new HashMap<String, ExplicitAckQueue>();
    private boolean closed;

    QueueStore(String id, File dir, Message.StorageType storageType) throws LwqException {
        this.id = id;
        this.dir = dir;
        this.storageType = storageType == null ? Message.StorageType.Guaranteed : storageType;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new LwqException("Cannot create queue store folder " + dir);
        }
    }

    static String fileName(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("*", "%2A");
        } catch (UnsupportedEncodingException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    public String getId() {
        return id;
    }

    synchronized boolean isClosed() {
        return closed;
    }

    private File queueDir(String name) throws LwqException {
        if (name == null || name.length() == 0) {
            throw new LwqException("A queue name is required");
        }
        return new File(dir, fileName(name));
    }

    public synchronized boolean queueExists(String name) throws LwqException {
        check();
        return new File(queueDir(name), "behavior").isFile();
    }

    /** Creates an empty queue ordered by the given QueueBehavior class. */
    public synchronized void createQueue(String name, Class<?> behavior) throws LwqException {
        check();
        if (behavior == null || !QueueBehavior.class.isAssignableFrom(behavior)) {
            throw new LwqException("Not a QueueBehavior class: " + behavior);
        }
        if (queueExists(name)) {
            throw new LwqException("Queue exists: " + name);
        }
        File qd = queueDir(name);
        if (!qd.isDirectory() && !qd.mkdirs()) {
            throw new LwqException("Cannot create queue folder " + qd);
        }
        try (FileOutputStream out = new FileOutputStream(new File(qd, "behavior"))) {
            out.write(behavior.getName().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException ioe) {
            throw new LwqException("Cannot write queue " + name, ioe);
        }
    }

    /** Opens a queue with the messages stored for it; every open of a name gives the same queue. */
    public synchronized ExplicitAckQueue openExplicitAckQueue(String name) throws LwqException {
        check();
        ExplicitAckQueue q = open.get(name);
        if (q != null) {
            return q;
        }
        if (!queueExists(name)) {
            throw new LwqException("No such queue: " + name);
        }
        File qd = queueDir(name);
        QueueBehavior behavior;
        try (FileInputStream in = new FileInputStream(new File(qd, "behavior"))) {
            String cls = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            behavior = (QueueBehavior) Class.forName(cls, true, QueueStore.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LwqException("Cannot open queue " + name, e);
        }
        q = new ExplicitAckQueue(this, name, qd, behavior);
        open.put(name, q);
        return q;
    }

    /** Deletes a queue and all its messages. */
    public synchronized void destroyQueue(String name) throws LwqException {
        check();
        if (!queueExists(name)) {
            throw new LwqException("No such queue: " + name);
        }
        ExplicitAckQueue q = open.remove(name);
        if (q != null) {
            q.close();
        }
        File qd = queueDir(name);
        File[] files = qd.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        if (!qd.delete()) {
            throw new LwqException("Cannot delete queue folder " + qd);
        }
    }

    /** Suspends or resumes all reads and writes of a queue; used by LwqAdmin. */
    public synchronized void setQueueSuspended(String name, boolean suspended) throws LwqException {
        openExplicitAckQueue(name).setSuspended(suspended);
    }

    /** Closes the store and its open queues; the files stay. */
    public synchronized void close() {
        for (ExplicitAckQueue q : open.values()) {
            q.close();
        }
        open.clear();
        closed = true;
    }

    private void check() throws LwqException {
        if (closed) {
            throw new LwqException("Queue store " + id + " is closed");
        }
    }
}
