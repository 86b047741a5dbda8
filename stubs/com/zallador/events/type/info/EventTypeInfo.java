package com.zallador.events.type.info;

/**
 * Stand-in for the event library's EventTypeInfo: the qualified name and delivery quality of an
 * event type.
 */
public class EventTypeInfo implements EventTypeInfoLike {

    private final String qualifiedName;
    private final DeliveryQoS deliveryQoS;

    EventTypeInfo(String qualifiedName, DeliveryQoS deliveryQoS) {
        this.qualifiedName = qualifiedName;
        this.deliveryQoS = deliveryQoS;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public DeliveryQoS getDeliveryQoS() {
        return deliveryQoS;
    }
}
