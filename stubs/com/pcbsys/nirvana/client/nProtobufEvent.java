package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nProtobufEvent: an event whose body is a protobuf
 * message, published on a channel that carries protobuf descriptor sets.
 */
public class nProtobufEvent extends nConsumeEvent {

    public nProtobufEvent(nEventProperties properties, byte[] data) {
        super(properties, data);
    }

    @Override
    nConsumeEvent newInstance() {
        return new nProtobufEvent(null, null);
    }
}
