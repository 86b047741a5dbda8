package com.zallador.events.type.info;

/**
 * Stand-in for the event library's EventTypeInfoLike: the settings kept for an event type name.
 */
public interface EventTypeInfoLike {

    /** How events of the type are delivered: BEST_EFFORT events are not redelivered. */
    enum DeliveryQoS {
        RELIABLE,
        BEST_EFFORT
    }

    String getQualifiedName();

    DeliveryQoS getDeliveryQoS();
}
