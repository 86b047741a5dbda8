package com.zallador.events.type;

/**
 * Stand-in for the event library's TypeDescriptor: the type of an event field.
 */
public class TypeDescriptor {

    /** The kinds of field type. */
    public enum Kind {
        STRING,
        BOOLEAN,
        INT32,
        INT64,
        FLOAT32,
        FLOAT64,
        BYTES,
        EVENTTYPE,
        ARRAY
    }

    private final Kind kind;

    TypeDescriptor(Kind kind) {
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** A text form of the type, part of an event type's variant key. */
    String signature() {
        return kind.name();
    }

    /** Whether value is a Java value of this type. */
    boolean accepts(Object value) {
        switch (kind) {
            case STRING:
                return value instanceof String;
            case BOOLEAN:
                return value instanceof Boolean;
            case INT32:
                return value instanceof Integer || value instanceof Short || value instanceof Byte;
            case INT64:
                return value instanceof Long || value instanceof Integer;
            case FLOAT32:
                return value instanceof Float;
            case FLOAT64:
                return value instanceof Double || value instanceof Float;
            case BYTES:
                return value instanceof byte[];
            default:
                return false;
        }
    }
}
