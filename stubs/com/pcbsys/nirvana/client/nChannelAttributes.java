package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nChannelAttributes: a channel's name, type, mode,
 * cluster flag, engine choice, store properties and protobuf descriptor sets.
 */
public class nChannelAttributes {

    private String name;
    private int type;
    private int channelMode;
    private boolean clusterWide;
    private boolean jmsEngine;
    private nStoreProperties properties = new nStoreProperties();
    private byte[][] protobufDescriptorSets;

    public nChannelAttributes() {
    }

    public nChannelAttributes(String name) throws nIllegalArgumentException {
        setName(name);
    }

    public void setName(String name) throws nIllegalArgumentException {
        if (name == null || name.trim().length() == 0) {
            throw new nIllegalArgumentException("A channel name is required");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The name with its leading "/", as the realm keeps it. */
    public String getFullName() {
        return name == null ? null : LocalRealm.key(name);
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setChannelMode(int mode) {
        this.channelMode = mode;
    }

    public void setClusterWide(boolean clusterWide) {
        this.clusterWide = clusterWide;
    }

    public void useJMSEngine(boolean use) {
        this.jmsEngine = use;
    }

    public nStoreProperties getProperties() {
        return properties;
    }

    public void setProtobufDescriptorSets(byte[][] sets) {
        this.protobufDescriptorSets = sets;
    }

    public byte[][] getProtobufDescriptorSets() {
        return protobufDescriptorSets;
    }

    nChannelAttributes copy() {
        nChannelAttributes c = new nChannelAttributes();
        c.name = name;
        c.type = type;
        c.channelMode = channelMode;
        c.clusterWide = clusterWide;
        c.jmsEngine = jmsEngine;
        c.properties = properties.copy();
        c.protobufDescriptorSets = protobufDescriptorSets;
        return c;
    }
}
