package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nDurableManager: lists and deletes the durables of
 * one channel.
 */
public class nDurableManager {

    private final nChannel channel;

    nDurableManager(nChannel channel) {
        this.channel = channel;
    }

    public nDurable[] getAll() throws nSessionNotConnectedException {
        return channel.durables();
    }

    /** The durable of that name, or null. */
    public nDurable get(String name) throws nSessionNotConnectedException {
        for (nDurable d : channel.durables()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public void delete(nDurable durable) throws nNameDoesNotExistException, nSessionNotConnectedException {
        channel.delNamedObject(durable.getName());
    }
}
