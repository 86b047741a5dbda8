package com.zallador.events.type.info;

/**
 * Stand-in for the event library's EventTypeInfoBuilder; delivery is RELIABLE unless set.
 */
public class EventTypeInfoBuilder {

    private String qualifiedName;
    private EventTypeInfoLike.DeliveryQoS deliveryQoS = EventTypeInfoLike.DeliveryQoS.RELIABLE;

    public EventTypeInfoBuilder setQualifiedName(String name) {
        this.qualifiedName = name;
        return this;
    }

    public EventTypeInfoBuilder setDeliveryQoS(EventTypeInfoLike.DeliveryQoS qos) {
        this.deliveryQoS = qos;
        return this;
    }

    public EventTypeInfo build() {
        if (qualifiedName == null) {
            throw new IllegalStateException("An event type info needs a qualified name");
        }
        return new EventTypeInfo(qualifiedName, deliveryQoS);
    }
}
