package com.zallador.events.type;

/**
 * Stand-in for the event library's TypeDescriptorFactory: makes field types.
 */
public class TypeDescriptorFactory {

    public TypeDescriptor string() {
        return new TypeDescriptor(TypeDescriptor.Kind.STRING);
    }

    public TypeDescriptor bool() {
        return new TypeDescriptor(TypeDescriptor.Kind.BOOLEAN);
    }

    public TypeDescriptor int32() {
        return new TypeDescriptor(TypeDescriptor.Kind.INT32);
    }

    public TypeDescriptor int64() {
        return new TypeDescriptor(TypeDescriptor.Kind.INT64);
    }

    public TypeDescriptor float32() {
        return new TypeDescriptor(TypeDescriptor.Kind.FLOAT32);
    }

    public TypeDescriptor float64() {
        return new TypeDescriptor(TypeDescriptor.Kind.FLOAT64);
    }

    public TypeDescriptor bytes() {
        return new TypeDescriptor(TypeDescriptor.Kind.BYTES);
    }

    public EventTypeDescriptor eventType(EventType type) {
        return new EventTypeDescriptor(type);
    }

    public ArrayDescriptor array(TypeDescriptor elementType, int dimensions) {
        if (dimensions < 1) {
            throw new IllegalArgumentException("An array has at least one dimension");
        }
        return new ArrayDescriptor(elementType, dimensions);
    }
}
